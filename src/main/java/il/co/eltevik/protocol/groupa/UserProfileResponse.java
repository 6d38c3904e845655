package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The payload is a single UserProfile.
 */
public class UserProfileResponse extends ProtocolResponse<UserProfileResponse.UserProfile> {

    /**
     * Every field is a raw string and may be null. birthdate and the registration date are not
     * parsed here.
     */
    public static class UserProfile {

        // ===== PRIVATE ===================================================================================================
        @tj.c_2("first_name")
        private String firstName;

        @tj.c_2("last_name")
        private String lastName;

        @tj.c_2("email")
        private String email;

        @tj.c_2("user_registration_date_utc")
        private String registrationDateUtc;

        @tj.c_2("birthdate")
        private String birthdate;

        @tj.c_2("mobile")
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
