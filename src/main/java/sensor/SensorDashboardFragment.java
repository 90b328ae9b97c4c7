package sensor;

import custom.CustomDashboardFragment;

/** Dashboard of a sensor (type 20): its readings, as the component dashboard shows them. */
public class SensorDashboardFragment extends CustomDashboardFragment {
}
