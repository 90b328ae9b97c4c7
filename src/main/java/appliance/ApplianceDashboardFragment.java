package appliance;

import custom.CustomDashboardFragment;

/** Dashboard of an inverter (type 3): its power and readings, as the component dashboard shows them. */
public class ApplianceDashboardFragment extends CustomDashboardFragment {
}
