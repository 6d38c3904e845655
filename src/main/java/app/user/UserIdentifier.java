/*
 * Holds a user's identity as one string, with equality and hashing based on that string, and a
 * builder that checks the string is set before creating the value.
 */
package app.user;

import androidx.annotation.NonNull;

public final class UserIdentifier extends UserData.Identity.Identifier {
    public final String identifier;

    public UserIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @NonNull
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Accepts any Identifier, not only this class, and compares through getIdentifier, so
        // different subclasses holding the same string count as equal.
        if (other instanceof UserData.Identity.Identifier) {
            UserData.Identity.Identifier that = (UserData.Identity.Identifier) other;
            return this.identifier.equals(that.getIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The string's hash is XORed into a fixed seed; for "a" (hash 97) that gives 1000003 ^ 97
        // = 999970.
        int h$ = 1000003;
        h$ ^= identifier.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "User{"
                + "identifier=" + identifier + ""
                + "}";
    }

    public static final class Builder extends UserData.Identity.Identifier.IdentifierBuilder {
        public String identifier;
        public Builder() {
        }

        @Override
        public UserData.Identity.Identifier.IdentifierBuilder setIdentifier(String identifier) {
            if (identifier == null) {
                retrofit2.ThrowNullPointer.withMessage("Null identifier");
                return null;
            }
            this.identifier = identifier;
            return this;
        }
        @Override
        public UserData.Identity.Identifier build() {
            // Collects the names of unset properties; with identifier unset the message reads
            // "Missing required properties: identifier".
            String missing = "";
            if (this.identifier == null) {
                missing += " identifier";
            }
            if (!missing.isEmpty()) {
                errors.Failures.raise("Missing required properties:" + missing);
                return null;
            }
            return new UserIdentifier(this.identifier);
        }

    }

}
