/*
 * Room entity that stores one queued request as type, payload and tag strings; the database
 * assigns id on insert when it is 0.
 */
package w9;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/** A cloud request queued while offline, replayed by BackgroundJobService. */
@Entity
public class PendingRequest {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String type;
    public String payload;
    public String tag;

    public PendingRequest() {
    }

    @Ignore
    public PendingRequest(String type, String payload, String tag) {
        this.type = type;
        this.payload = payload;
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
