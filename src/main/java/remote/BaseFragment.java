package remote;

import androidx.fragment.app.Fragment;

/**
 * Base of the IR remote fragments, hosted by an activity that implements RemoteCallbacks.
 */
public class BaseFragment extends Fragment {
}
