package thermostat;

import custom.CustomDashboardFragment;

/** Dashboard of a thermostat (type 15): power, the set temperature stepped within its range and the readings, as the component dashboard shows them. */
public class ThermostatDashboardFragment extends CustomDashboardFragment {
}
