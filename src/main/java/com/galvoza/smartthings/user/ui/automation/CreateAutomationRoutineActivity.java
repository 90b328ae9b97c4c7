/*
 * Hosts the automation routine builder in a single container: onCreate sets the layout and places
 * a ConditionTypeFragment in the app-bar frame layout. showFragment swaps later steps into that
 * same container without adding them to the back stack.
 */
package com.galvoza.smartthings.user.ui.automation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rrkabel.smart.R;

import app.automation.ConditionTypeFragment;

public class CreateAutomationRoutineActivity extends AppCompatActivity {

    /**
     * Being static, one value is shared by all instances and outlives the activity; it starts
     * null, and nothing here sets it.
     */
    public static String routineName = null;

    public void showFragment(Fragment replacementFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.CreateAutomatedRoutineActivity_appbar_framelayout, replacementFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pops the framework fragment manager, which is separate from the support manager that
        // showFragment uses.
        getFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_automation_routine);
        ConditionTypeFragment mainFragment = new ConditionTypeFragment();
        showFragment(mainFragment);
    }

}
