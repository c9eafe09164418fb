/*
 * Holds one channel and the user's relation to it. Gson reads it from JSON through the serialized
 * names, and it travels between components as a Parcelable. writeToParcel and Creator must keep
 * the same field order: uuid, encodedId, then the relation flag and, if present, its name.
 */
package com.kakao.sdk.talk.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One channel and the user's relation to it.
 */
data class ChannelRelation(
    @SerializedName("channel_uuid")
    val uuid: String,
    @SerializedName("channel_public_id")
    val encodedId: String,
    val relation: Relation?
) : Parcelable {

    enum class Relation { ADDED, BLOCKED, NONE }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeString(encodedId)
        // A 0 flag stands for a null relation; otherwise the enum's name follows.
        if (relation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Writing the enum name ties the parcel to the enum's names: on reading, valueOf
            // throws for a name the enum does not have.
            parcel.writeString(relation.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelRelation> = Creator()
    }

    class Creator : Parcelable.Creator<ChannelRelation> {
        override fun createFromParcel(parcel: Parcel): ChannelRelation {
            // The !! asserts a non-null string, which holds because writeToParcel always writes
            // both strings.
            val uuid = parcel.readString()!!
            val encodedId = parcel.readString()!!
            val relation = if (parcel.readInt() == 0) {
                null
            } else {
                Relation.valueOf(parcel.readString()!!)
            }
            return ChannelRelation(uuid, encodedId, relation)
        }

        override fun newArray(size: Int): Array<ChannelRelation?> {
            return arrayOfNulls<ChannelRelation>(size)
        }
    }
}
