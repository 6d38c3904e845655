package il.co.eltevik.protocol.groupa;

import java.util.Date;

import app.net.response.ProtocolResponse;

/**
 * Processing progress of a closed album.
 */
public class UploadStatusResponse extends ProtocolResponse<UploadStatusResponse.UploadStatus> {

    public static class UploadStatus {
        /** error_code of a book whose processing failed for a reason the server does not name. */
        public static final int STATUS_PENDING = 1;
        /** error_code of a book whose processing stopped because the album holds too few photos. */
        public static final int STATUS_ACTIVE = 2;

        @com.google.gson.annotations.SerializedName("progress_status")
        private String progressStatus;

        @com.google.gson.annotations.SerializedName("error_code")
        private int errorCode;

        @com.google.gson.annotations.SerializedName("insert_date_utc")
        private String insertDateUtc;

        @com.google.gson.annotations.SerializedName("name")
        private String name;

        public String getProgressStatus() {
            return progressStatus;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Parsed on every call; null when absent or unreadable.
         */
        public Date getInsertDate() {
            return LupaGroupaProtocol.parseIsoDate(insertDateUtc);
        }

        public String getName() {
            return name;
        }
    }
}
