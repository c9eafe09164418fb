/*
 * Carries a user id and that user's channel relations, which Gson reads from the JSON key
 * plus_friends, and flattens them into an Android Parcel. writeToParcel and
 * Creator.createFromParcel must keep the same field order. Each nullable field is preceded by an
 * int flag: 0 for null, 1 for present.
 */
package com.kakao.sdk.talk.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChannelRelations(
    val userId: Long?,
    @SerializedName("plus_friends")
    val channels: List<ChannelRelation>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (userId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(userId)
        }

        if (channels == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count tells the reader how many ChannelRelation entries follow. Each entry
            // writes itself.
            parcel.writeInt(channels.size)
            for (channel in channels) {
                channel.writeToParcel(parcel, 0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelRelations> = Creator()
    }

    class Creator : Parcelable.Creator<ChannelRelations> {
        override fun createFromParcel(parcel: Parcel): ChannelRelations {
            val userId = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readLong()
            }

            val channels = if (parcel.readInt() == 0) {
                null
            } else {
                // Reads exactly size entries. A size of 0 gives an empty list, not null.
                var size = parcel.readInt()
                val channels = ArrayList<ChannelRelation>(size)
                while (size != 0) {
                    channels.add(
                        ChannelRelation.CREATOR.createFromParcel(parcel)
                    )
                    size--
                }
                channels
            }

            return ChannelRelations(userId, channels)
        }

        override fun newArray(size: Int): Array<ChannelRelations?> {
            return arrayOfNulls<ChannelRelations>(size)
        }
    }
}
