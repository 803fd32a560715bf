package com.dalratix.idplus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalratix.idplus.TextBuilder;

import java.io.Serializable;
import java.util.Objects;

/**
 * Result from the uploaded documents.
 *
 * <p>This holds the identifiers of the uploaded documents.
 */
public class UploadResult implements Serializable {
    /**
     * The identifier for the group of uploaded documents.
     */
    @SerializedName("referenceId")
    @Expose
    private String referenceId;
    /**
     * The unique identifier for the reference of uploaded documents.
     */
    @SerializedName("uuid")
    @Expose
    private String uuid;

    /**
     * Retrieves the reference identifier of the uploaded documents.
     * @return the reference identifier
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * This is the current unique identifier for the set of submitted documents
     * @return the unique identifier for the set of submitted documents
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Implements the equals function to be able to compare two instances
     * if they are equal or not.
     * @param o the other object to compare this object to
     * @return true if the other object is equals this object or false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and accepts subclasses of UploadResult.
        if (!(o instanceof UploadResult)) {
            return false;
        }

        final UploadResult that = (UploadResult) o;

        // Objects.equals treats two null ids as equal, so results lacking both fields compare
        // equal.
        return Objects.equals(getReferenceId(), that.getReferenceId())
                && Objects.equals(getUuid(), that.getUuid());

    }

    /**
     * Calculates the hashcode for this result
     * @return the hashcode of this object
     */
    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares. Null fields are accepted by Objects.hash.
        return Objects.hash(getReferenceId(), getUuid());
    }

    /**
     * Provides the text representation of this object
     * @return a text representation of the object
     */
    @Override
    public String toString() {
        // For example, referenceId "r1" and uuid "u2" give UploadResult{referenceId='r1',
        // uuid='u2'}. Null fields print as null.
        final StringBuilder sb = StringAppender.appendDelimited(
                TextBuilder.newBuilder("UploadResult{referenceId='"), referenceId, '\'', ", uuid='");
        sb.append(uuid).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
