/*
 * Typed protocol response for the user's profile. UserProfile holds the token, ids, names, contact
 * details, and registration and newsletter flags, all filled by Gson from snake_case JSON keys.
 * Dates stay as raw strings, except that the registration date is parsed on demand.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class UserResponse extends ProtocolResponse<UserResponse.UserProfile> {

    public static class UserProfile
    {
        @SerializedName("token")
        private String token;

        @SerializedName("master_id")
        private String masterId;

        @SerializedName("user_f_name")
        private String userFirstName;

        @SerializedName("user_l_name")
        private String userLastName;

        @SerializedName("user_email")
        private String email;

        @SerializedName("mobile")
        private String mobile;

        /**
         * Kept as the raw string from the JSON and never parsed.
         */
        @SerializedName("birth_date")
        private String birthDate;

        /**
         * Primitive flags stay false when their key is absent from the JSON.
         */
        @SerializedName("is_just_registered")
        private boolean justRegistered;

        @SerializedName("registration_date_utc")
        private String registrationDateUtc;

        @SerializedName("newsletter")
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
         * Parses registrationDateUtc through LupaGroupaProtocol.parseIsoDate on every call;
         * nothing is cached.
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
