package app.dashboard2;

import androidx.fragment.app.Fragment;

/** Base of the list screens hosted outside the dashboard. */
public class BaseListFragment extends Fragment {
}
