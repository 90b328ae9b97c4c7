/*
 * Click listener that holds a form's email and password fields, their layouts, a submit button and
 * two key strings. It forwards each click, with all of them and the clicked view, to
 * UserProfileFragment.handleSubmitClick.
 */
package app.dashboard2;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.iconify.widget.IconButton;

public final class FormClickListener implements View.OnClickListener {
    public final UserProfileFragment formHandler;
    public final EditText emailField;
    public final TextInputLayout emailLayout;
    public final EditText passwordField;
    public final TextInputLayout passwordLayout;
    public final IconButton submitButton;
    public final String emailKey;
    public final String passwordKey;

    public FormClickListener(UserProfileFragment formHandler,
                             EditText emailField,
                             TextInputLayout emailLayout,
                             EditText passwordField,
                             TextInputLayout passwordLayout,
                             IconButton submitButton,
                             String emailKey,
                             String passwordKey) {
        this.formHandler = formHandler;
        this.emailField = emailField;
        this.emailLayout = emailLayout;
        this.passwordField = passwordField;
        this.passwordLayout = passwordLayout;
        this.submitButton = submitButton;
        this.emailKey = emailKey;
        this.passwordKey = passwordKey;
    }

    @Override
    public final void onClick(View view) {
        // The handler is static, so the held fragment is passed in as its first argument and the
        // clicked view is passed last.
        UserProfileFragment.handleSubmitClick(formHandler, this.emailField, this.emailLayout, this.passwordField, this.passwordLayout, this.submitButton, this.emailKey, this.passwordKey, view);
    }
}
