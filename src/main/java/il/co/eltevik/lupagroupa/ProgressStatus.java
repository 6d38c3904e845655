/*
 * Maps a status string to a coarse state plus a step count on a fixed scale of 5. parse matches
 * known status names exactly, and the snapshotRequired flag decides whether the generated and
 * snapshot stages count as in progress or complete. The result, the raw string and the maximum are
 * packed into a StatusInfo. A non-null key turns on debug logging of both input and output.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public enum ProgressStatus {

    ERROR,

    PROGRESS,

    COMPLETE,

    UNKNOWN;

    /**
     * Immutable result of parse; protocol holds the raw status string as passed in, which may be
     * null or empty.
     */
    public static class StatusInfo {
        public final ProgressStatus state;
        public final String protocol;
        public final int progress;
        public final int progressMax;

        public StatusInfo(ProgressStatus state, String protocol, int progress, int progressMax) {

            this.state = state;
            this.protocol = protocol;
            this.progress = progress;
            this.progressMax = progressMax;
        }

        public boolean isInProgress() {
            return state == PROGRESS;
        }

        public boolean hasError() {
            return state == ERROR;
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("<ProgressStatus");
            sb.append(" state: \"").append(state).append("\"");
            sb.append(" protocol: \"").append(protocol).append("\"");
            sb.append(" progress: ").append(progress);
            sb.append(" progress.max: ").append(progressMax);
            sb.append(" >");

            return sb.toString();
        }
    }


    /**
     * A null or empty status, and any name not listed below, give UNKNOWN with progress 0.
     * Matching is exact and case-sensitive.
     */
    public static StatusInfo parse(String status, boolean snapshotRequired, String key) {

        if (key != null) {
            Loggy.debug("ProgressStatus", "ProgressStatus.parse: [" + String.valueOf(key) + "]" + " status " + status +
                    " snapshors.required: " + snapshotRequired
            );
        }

        final boolean isNotValidStatus = TextUtils.isEmpty(status);

        ProgressStatus entryStatus = UNKNOWN;
        int progress = 0;

        if (!isNotValidStatus) {

            // For example, "GENERATED" gives PROGRESS at 3 of 5 when snapshotRequired is true, and
            // COMPLETE at 5 of 5 when it is false; "READY_4_COVER" gives PROGRESS at 0 of 5.
            switch (status) {

                case "GENERATING_PROCESS":
                case "GENERATING_PROCESS_DBG":
                case "GENERATING_PROCESS_TST":

                    entryStatus = PROGRESS;

                    progress = 1;

                    break;

                // PROGRESS with progress left at 0, below the step-1 generating statuses.
                case "READY_4_GENERATION":
                case "READY_4_GENERATION_DBG":
                case "READY_4_GENERATION_TST":

                    entryStatus = PROGRESS;
                    break;

                case "READY_4_COVER":
                case "COVERS_GENERATED":
                case "COVERS_PROCESS":

                    entryStatus = PROGRESS;

                    break;

                case "GENERATED":
                case "GENERATED_DBG":
                case "GENERATED_TST":
                case "READY_4_SNAPSHOTS":
                case "MAKE_SNAPSHOTS":
                case "SNAPSHOTS_PROCESS":

                    // These statuses count as done only when no snapshots are needed; otherwise
                    // they sit at step 3.
                    if (snapshotRequired) {

                        entryStatus = PROGRESS;

                        progress = 3;

                    } else {

                        entryStatus = COMPLETE;

                        progress = 5;
                    }

                    break;

                case "SNAPSHOTS_READY":
                case "PDF_READY":
                case "PDF_READY_DBG":
                case "PDF_READY_TST":
                case "PDF_PROCESS":
                case "PDF_PROCESS_DBG":
                case "PDF_PROCESS_TST":
                    entryStatus = COMPLETE;
                    progress = 5;
                    break;

                // ERROR keeps progress at 0.
                case "ERROR":

                    entryStatus = ERROR;

                    break;
            }
        }

        // progressMax is always 5, the same value that COMPLETE sets as progress.
        final StatusInfo result = new StatusInfo(entryStatus, status, progress, 5);

        if (key != null) {
            Loggy.debug("ProgressStatus", "ProgressStatus.parse: [" + String.valueOf(key) + "]" + " out: " + result);
        }

        return result;

    }
}
