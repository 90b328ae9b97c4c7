package motion;

import custom.CustomDashboardFragment;

/** Dashboard of a motion sensor (type 25): its readings (e.g. motion through its labels), as the component dashboard shows them. */
public class MotionDashboardFragment extends CustomDashboardFragment {
}
