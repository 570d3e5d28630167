package valtalin;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectionResponse implements Parcelable {
    public static final Parcelable.Creator<DetectionResponse> CREATOR = new Parcelable.Creator<DetectionResponse>() {
        @Override // android.os.Parcelable.Creator
        public DetectionResponse createFromParcel(Parcel parcel) {
            return new DetectionResponse(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DetectionResponse[] newArray(int size) {
            return new DetectionResponse[size];
        }
    };
    public String evaluationId;
    public String message;
    public String nonce;
    public boolean safe;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public DetectionResponse() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: the safe flag as one byte, then
     * message, nonce and evaluationId. Changing one side alone breaks unparceling.
     */
    public DetectionResponse(Parcel parcel) {
        this.safe = parcel.readByte() != 0;
        this.message = parcel.readString();
        this.nonce = parcel.readString();
        this.evaluationId = parcel.readString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The flag is written as 1 or 0; on reading, any nonzero byte becomes true.
        parcel.writeByte(this.safe ? (byte) 1 : (byte) 0);
        parcel.writeString(this.message);
        parcel.writeString(this.nonce);
        parcel.writeString(this.evaluationId);
    }

    public boolean isSafe() {
        return this.safe;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getEvaluationId() {
        return this.evaluationId;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    @Override
    public String toString() {
        // Prints only safe and message; nonce and evaluationId are left out.
        return "DetectionResponse{isSafe=" + this.safe + ", message='" + this.message + "'}";
    }
}
