/*
 * Builds a material dialog for editing one line of text, driven by a DialogConfig. buildDialog
 * first resolves the config's mode defaults into the params field, which validateInput later
 * reads, so buildDialog must run before any validation. Typing passes through a newline-stripping
 * filter and a length filter. A text watcher and the show listener re-validate the text, setting
 * an error on the input layout and enabling the positive button only for acceptable text. Pressing
 * the positive button hands the trimmed text to the config's callback, provided no error is
 * showing.
 */
package il.co.eltevik.lupagroupa.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import java.util.Optional;

import textfilter.CodePointFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

public class TextEditDialogBuilder extends MaterialAlertDialogBuilder {

 public AlertDialog buildDialog(DialogConfig params) {
  // This is stored before anything else because validateInput reads minLength, maxLength and
  // allowEmpty from this field, not from the argument.
  this.params = DialogConfig.resolve(params, getContext());
  final Context context = getContext();
  setTitle(this.params.title);
  // The character filter comes from the application's pool, so the application context must be a
  // LupaApplication.
  CodePointFilter codePointFilter = ((LupaApplication) context.getApplicationContext())
    .getCharFilterPool()
    .getFieldFilter();
  View contentView = LayoutInflater.from(context)
    .inflate(StyleIds.dialogTextEdit, null);
  final TextInputLayout textInputLayout = contentView.findViewById(LupaGroupResourceIds.textEditInputLayout);
  textInputLayout.setCounterMaxLength(this.params.maxLength);
  textInputLayout.setHint(this.params.hint);
  final TextInputEditText editText = contentView.findViewById(LupaGroupResourceIds.textEditInput);
  // The filter limit is one above params.maxLength (29 for a limit of 28), so it sits above the
  // length at which validateInput reports the text as too long.
  MaxLengthFilter maxLengthFilter = new MaxLengthFilter(
    this.params.maxLength + 1 ,
    null,
    null);
  editText.setFilters(new InputFilter[]{
    new NewlineStripFilter(),
    maxLengthFilter,
  });
  // The text is set before the watcher is attached, so it is first validated when the dialog is shown.
  editText.setText(this.params.text);
  setView(contentView);
  setPositiveButton(this.params.positiveButtonLabel, (dialog, which) -> {
   // The error state set by validateInput gates submission. The text is trimmed here the same way
   // it was trimmed for validation.
   if (textInputLayout.getError() == null) {
    String text = editText.getText().toString().trim();
    this.params.callback.onResult(text);
   }
  });
  setNegativeButton(context.getString(StringIds2.cancel), null);
  // The dialog must exist before the watcher is added, because validateInput needs it in order to
  // look up the positive button.
  final AlertDialog editTextDialog = create();
  editText.addTextChangedListener(new TextWatcher() {
   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {

   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {

   }

   @Override
   public void afterTextChanged(Editable s) {
    String text = s.toString();
    validateInput(text, codePointFilter, textInputLayout, editTextDialog);
   }
  });
  // Buttons exist only once the dialog is shown, so the first validation runs here. This sets the
  // initial error and button state for the preset text.
  editTextDialog.setOnShowListener(dialog -> validateInput(
    editText.getText().toString(), codePointFilter, textInputLayout, editTextDialog));
  return editTextDialog;
 }

 /**
  * Errors are checked in order: bad characters, then too short (only for non-empty text), then too
  * long, and otherwise any shown error is cleared. Enabling is decided separately. Example for
  * ALBUM_TITLE (min 2, max 28, no empty): "a" shows too short and is disabled; "" shows no error
  * but is still disabled; "ab" is enabled. For IMAGE_TEXT, "" is enabled because allowEmpty is
  * true.
  */
 public final void validateInput(String input, CodePointFilter codePointFilter, TextInputLayout inputLayout, AlertDialog editTextDialog) {
  View posButton = editTextDialog.getButton(DialogInterface.BUTTON_POSITIVE);
  boolean submitAllowed = false;
  // Validation works on the trimmed text, so spaces at either end never count toward the length
  // limits.
  String trimmedText = input.trim();
  Context context = getContext();
  boolean charPass = codePointFilter.isAllowedSequence(trimmedText);
  int charCount = trimmedText.length();
  if (!charPass) {
   inputLayout.setError(context.getString(StringIds2.errorInvalidCharacters));
  } else if (charCount < params.minLength && charCount > 0) {
   inputLayout.setError(context.getString(StringIds2.errorTooShort));
  } else if (charCount > params.maxLength) {
   inputLayout.setError(context.getString(StringIds2.errorTooLong));
  } else if (inputLayout.getError() != null) {
   inputLayout.setError(null);
  }
  if (charPass
    && charCount <= params.maxLength
    && (charCount >= params.minLength
    || (charCount == 0 && params.allowEmpty))
  ) {
   submitAllowed = true;
  }
  if (submitAllowed) {
   posButton.setEnabled(true);
  } else {
   posButton.setEnabled(false);
  }
 }

 public interface TextEditCallback {
  void onResult(String text);
 }

 public DialogConfig params;

 /**
  * Static wrapper that lets other code run validation against a given builder's resolved params.
  */
 static public void validateFromListener(TextEditDialogBuilder builder, String text, CodePointFilter codePointFilter, TextInputLayout textInputLayout, AlertDialog editTextDialog) {
  builder.validateInput(text, codePointFilter, textInputLayout, editTextDialog);
 }

 public TextEditDialogBuilder(Context context) {
  super(context);
 }

 /**
  * Selects the defaults applied by DialogConfig.withDefaults; a null mode is treated as CUSTOM.
  */
 public enum Mode {
  ALBUM_TITLE,
  IMAGE_TEXT,
  PAGE_TITLE,
  RENAME_TITLE,
  CUSTOM;

  public static Mode[] allModes() {
   return new Mode[]{
     ALBUM_TITLE,
     IMAGE_TEXT,
     PAGE_TITLE,
     RENAME_TITLE,
     CUSTOM
   };
  }
 }

 public static class DialogConfig {

  /**
   * All labels are left null and both lengths are left at 0, so title, hint, button label and
   * limits all come from the mode when the config is resolved.
   */
  static public DialogConfig of(String text, Mode mode, TextEditCallback callback) {
   return DialogConfig.create(
     text,
     mode,
     callback,
     null, // title
     null, // hint
     null, // ok label
     false, // allow empty
     0, // min length
     0 // max length
   );
  }

  static public DialogConfig create(String text,
    Mode mode,
    TextEditCallback callback,
    String title,
    String hint,
    String okLabel,
    boolean allowEmpty,
    int minLength,
    int maxLength
  ) {
   return new DialogConfig(
     text,
     mode,
     callback,
     title,
     hint,
     okLabel,
     allowEmpty,
     minLength,
     maxLength
   );
  }

  public final String text;
  public final Mode mode;
  public final String title;
  public final String hint;
  public final String positiveButtonLabel;
  public final TextEditCallback callback;
  public final int minLength;
  public final int maxLength;
  public final boolean allowEmpty;

  public DialogConfig(String text,
    Mode mode,
    TextEditCallback callback,
    String titleStr,
    String hintStr,
    String okLabel,
    boolean allowEmpty,
    int minLength,
    int maxLength) {
    this.text = text;
    this.mode = mode;
    this.callback = callback;
    this.title = titleStr;
    this.hint = hintStr;
    this.positiveButtonLabel = okLabel;
    this.allowEmpty = allowEmpty;
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  /**
   * A non-empty caller string takes priority, then the resource if its id is non-zero, and
   * otherwise the fallback.
   */
  public static String resolveString(
    Context context,
    String existing,
    int stringId,
    String onErrorString
  ) {
   if (!TextUtils.isEmpty(existing)) {
    return existing;
   } else if (stringId != 0) {
    return context.getString(stringId);
   }
   return onErrorString;
  }

  static public DialogConfig resolve(DialogConfig params, Context context) {
   return params.withDefaults(context);
  }

  /**
   * This returns a new config and leaves this one unchanged. Example: of(text, PAGE_TITLE, cb)
   * gives min 2, max 40 and allowEmpty true. CUSTOM with both lengths at 0 gives min 1 and max 16,
   * keeps the caller's allowEmpty, and uses the title "Title TBD", since it has no title resource.
   */
  public final DialogConfig withDefaults(Context context) {
   final Mode mode = Optional.ofNullable(
     this.mode
   ).orElse(
     Mode.CUSTOM
   );
   int titleResId = 0;
   int hintResId = 0;
   int okResId = 0;
   boolean allowEmpty = this.allowEmpty;
   int minLength = this.minLength;
   int maxLength = this.maxLength;
   switch (mode) {
    case ALBUM_TITLE: {
     titleResId = StringIds2.albumTitleDialogTitle;
     hintResId = StringIds2.albumTitleHint;
     okResId = StringIds2.ok;
     // ALBUM_TITLE and RENAME_TITLE ignore the caller's allowEmpty, minLength and maxLength
     // completely.
     allowEmpty = false;
     minLength = 2;
     maxLength = 28;
     break;
    }
    case RENAME_TITLE: {
     titleResId = StringIds2.renameTitleDialogTitle;
     hintResId = StringIds2.albumTitleHint;
     okResId = StringIds2.ok;
     allowEmpty = false;
     minLength = 2;
     maxLength = 28;
     break;
    }
    case IMAGE_TEXT: {
     titleResId = StringIds2.imageTextTitle;
     allowEmpty = true;
     // Image text uses the title string as its hint as well.
     hintResId = titleResId;
     okResId = StringIds2.ok;
     minLength = 2;
     maxLength = 21;
     break;
    }
    case PAGE_TITLE: {
     titleResId = StringIds2.pageTitleDialogTitle;
     allowEmpty = true;
     hintResId = StringIds2.pageTitleHint;
     okResId = StringIds2.pageTitleConfirm;
     minLength = 2;
     // For PAGE_TITLE only a positive caller maxLength is kept; minLength and allowEmpty are still
     // fixed.
     maxLength = maxLength <= 0 ? 40 : maxLength;
     break;
    }
    case CUSTOM: {
     okResId = StringIds2.ok;
     minLength = minLength <= 0 ? 1 : minLength;
     maxLength = maxLength <= 0 ? 16 : maxLength;
     break;
    }
   }
   final String title = resolveString(
     context,
     this.title,
     titleResId,
     "Title TBD"
   );
   final String hint = resolveString(
     context,
     this.hint,
     hintResId,
     "\u200B"
   );
   final String okLabel = resolveString(
     context,
     this.positiveButtonLabel,
     okResId,
     "\u200B"
   );
   return new DialogConfig(
     Optional.ofNullable(this.text).orElse(""),
     mode,
     this.callback,
     title,
     hint,
     okLabel,
     allowEmpty,
     minLength,
     maxLength
   );
  }
 }
}
