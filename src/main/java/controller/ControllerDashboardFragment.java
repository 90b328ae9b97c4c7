package controller;

import custom.CustomDashboardFragment;

/** Dashboard of a controller (type 99): its components, as the component dashboard shows them. */
public class ControllerDashboardFragment extends CustomDashboardFragment {
}
