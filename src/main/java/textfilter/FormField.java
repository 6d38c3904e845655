package textfilter;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import il.co.eltevik.lupagroupa.R;

import java.util.function.Supplier;

/**
 * The text fields of the account forms (name, phone, e-mail, password), each an input inside a
 * TextInputLayout, and the checks run on them when the form is sent. A failed check shows its message
 * on the field's layout; the first failed field takes the focus.
 */
public final class FormField {

    private FormField() {
    }

    /**
     * One run of the form's checks: valid stays true until a field fails.
     */
    public static final class Validation {
        public final String tag;
        public boolean valid = true;
        public Field firstInvalid;

        private Validation(String tag) {
            this.tag = tag;
        }

        public static Validation create(String tag) {
            return new Validation(tag);
        }

        public void fail(Field field, String message) {
            valid = false;
            field.showError(message);
            if (firstInvalid == null) {
                firstInvalid = field;
                field.focus();
            }
        }
    }

    public static class Field {
        public final String key;
        public final int firstId;
        public final int secondId;
        public final Supplier<View> root;
        public int minLength = 0;
        public int maxLength = Integer.MAX_VALUE;

        /**
         * The two ids are the layout's and the input's, in either order.
         */
        public Field(String key, int firstId, int secondId, Supplier<View> root) {
            this.key = key;
            this.firstId = firstId;
            this.secondId = secondId;
            this.root = root;
        }

        public void setLengthLimits(int min, int max) {
            this.minLength = min;
            this.maxLength = max;
        }

        public TextInputLayout getLayout() {
            View first = find(firstId);
            return first instanceof TextInputLayout ? (TextInputLayout) first : (TextInputLayout) find(secondId);
        }

        public EditText getEditText() {
            View first = find(firstId);
            return first instanceof EditText ? (EditText) first : (EditText) find(secondId);
        }

        private View find(int id) {
            View view = root.get();
            return view != null ? view.findViewById(id) : null;
        }

        public String getValue() {
            return getEditText().getText().toString().trim();
        }

        public void setText(String text) {
            getEditText().setText(text);
        }

        public void focus() {
            getEditText().requestFocus();
        }

        public void showError(String message) {
            TextInputLayout layout = getLayout();
            if (layout != null) {
                layout.setError(message);
            }
        }

        /**
         * Checks the length, then the kind of text; returns the text, or null when it failed.
         */
        public String getValidatedText(Validation validation) {
            showError(null);
            String text = getValue();
            String message = null;
            if (text.length() < minLength) {
                message = getString(R.string.errorTooShort);
            } else if (text.length() > maxLength) {
                message = getString(R.string.errorTooLong);
            } else if (!text.isEmpty()) {
                message = check(text);
            }
            if (message != null) {
                validation.fail(this, message);
                return null;
            }
            return text;
        }

        /**
         * The message for a non-empty text of the right length that is not of this field's kind.
         */
        public String check(String text) {
            return null;
        }

        public String getString(int resId) {
            return getEditText().getContext().getString(resId);
        }
    }

    public static class NameField extends Field {
        public NameField(String key, int firstId, int secondId, Supplier<View> root) {
            super(key, firstId, secondId, root);
        }

        @Override
        public String check(String text) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    return getString(R.string.nameInvalidMessage);
                }
            }
            return null;
        }
    }

    public static class PhoneField extends Field {
        public PhoneField(String key, int firstId, int secondId, Supplier<View> root) {
            super(key, firstId, secondId, root);
        }

        @Override
        public String check(String text) {
            return Patterns.PHONE.matcher(text).matches() ? null : getString(R.string.errorInvalidCharacters);
        }
    }

    public static class EmailField extends Field {
        public EmailField(String key, int firstId, int secondId, Supplier<View> root) {
            super(key, firstId, secondId, root);
        }

        @Override
        public String check(String text) {
            return Patterns.EMAIL_ADDRESS.matcher(text).matches() ? null : getString(R.string.COMMON_ERROR_INVALID_EMAIL);
        }
    }

    public static class PasswordField extends Field {
        public PasswordField(String key, int firstId, int secondId, Supplier<View> root) {
            super(key, firstId, secondId, root);
        }

        /**
         * The confirmation must repeat the password; a password that failed (null) is not compared.
         */
        @Override
        public String getValue() {
            return getEditText().getText().toString();
        }

        /**
         * A new password: checked like any password, and it must differ from the current one.
         */
        public String readConfirmedPassword(Validation validation, String currentPassword) {
            String password = getValidatedText(validation);
            if (password != null && password.equals(currentPassword)) {
                validation.fail(this, getString(R.string.passwordSameAsCurrent));
                return null;
            }
            return password;
        }

        public void checkConfirmation(Validation validation, String password) {
            showError(null);
            if (password != null && !TextUtils.equals(password, getValue())) {
                validation.fail(this, getString(R.string.passwordMismatch));
            }
        }
    }
}
