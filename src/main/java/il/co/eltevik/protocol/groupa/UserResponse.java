package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.util.Date;

import tj.c_2;

public class UserResponse extends ProtocolResponse<UserResponse.UserProfile> {

    public static class UserProfile
    {
        @c_2("token")
        private String token;

        @c_2("master_id")
        private String masterId;

        @c_2("user_f_name")
        private String userFirstName;

        @c_2("user_l_name")
        private String userLastName;

        @c_2("user_email")
        private String email;

        @c_2("mobile")
        private String mobile;

        /**
         * Kept as the raw string; unlike the registration date, it is never parsed here.
         */
        @c_2("birth_date")
        private String birthDate;

        /**
         * Both booleans are primitives, so a missing value reads as false.
         */
        @c_2("is_just_registered")
        private boolean justRegistered;

        @c_2("registration_date_utc")
        private String registrationDateUtc;

        @c_2("newsletter")
        private boolean newsletter;

        public String getToken() {
            return token;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getEmail() {
            return email;
        }

        public String getMasterId() {
            return masterId;
        }

        public String getUserLastName() {
            return userLastName;
        }

        public String getUserFirstName() {
            return userFirstName;
        }

        public String getMobile() {
            return mobile;
        }

        /**
         * Parses on every call and returns whatever LupaGroupaProtocol.parseIsoDate gives for the
         * raw string.
         */
        public Date getRegistrationDate() {
            return LupaGroupaProtocol.parseIsoDate(registrationDateUtc);
        }

        public boolean isJustRegistered() {
            return justRegistered;
        }

        public boolean isNewsletter() {
            return newsletter;
        }
    }
}
