/*
 * Gson-bound user profile payload with first and last name, email, mobile, birthdate and
 * registration date, all raw strings that are null when absent; none of the dates is parsed or
 * formatted here.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class UserProfileResponse extends ProtocolResponse<UserProfileResponse.UserProfile> {

    public static class UserProfile {

        // ===== PRIVATE ===================================================================================================
        @com.google.gson.annotations.SerializedName("first_name")
        private String firstName;

        @com.google.gson.annotations.SerializedName("last_name")
        private String lastName;

        @com.google.gson.annotations.SerializedName("email")
        private String email;

        /**
         * Parsed, but it has no getter, so it cannot be read outside this class.
         */
        @com.google.gson.annotations.SerializedName("user_registration_date_utc")
        private String registrationDateUtc;

        @com.google.gson.annotations.SerializedName("birthdate")
        private String birthdate;

        @com.google.gson.annotations.SerializedName("mobile")
        private String mobile;

        public String getBirthdate() {
            return birthdate;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMobile() {
            return mobile;
        }
    }

}
