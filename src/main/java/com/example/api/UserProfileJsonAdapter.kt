/*
 * Converts UserProfile to and from JSON with Moshi. Each field is handled by one of three field
 * adapters (nullable string, boolean or SubInfo list), all fetched once from the Moshi instance at
 * construction. Reading matches each key against a fixed name table by index, so the table order
 * must match the index cases in fromJson. Writing emits the eight names in that same fixed order,
 * each value passed through its field adapter.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class UserProfileJsonAdapter(moshi: Moshi) : JsonAdapter<UserProfile>() {
    /**
     * Position in this list is the index selectName returns, so entries must stay in the same
     * order as the cases 0 to 7 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "username", "email", "fullname", "phone", "phone_verify", "status", "active_plan", "sub"
    )

    /**
     * One string adapter is shared by all six string fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "username")

    /**
     * Uses the boxed Boolean class so the adapter's type can hold null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "active_plan")

    /**
     * Builds the List<SubInfo> type at runtime, because a generic type cannot be given as a plain
     * class.
     */
    private val nullableListOfSubInfoAdapter: JsonAdapter<List<SubInfo>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SubInfo::class.java), emptySet(), "sub")

    override fun toString(): String = "GeneratedJsonAdapter(UserProfile)"

    override fun fromJson(reader: JsonReader): UserProfile {
        reader.beginObject()
        // Each local starts null, so a key absent from the JSON leaves that property null.
        var username: String? = null
        var email: String? = null
        var fullname: String? = null
        var phone: String? = null
        var phoneVerify: String? = null
        var status: String? = null
        var activePlan: Boolean? = null
        var sub: List<SubInfo>? = null
        while (reader.hasNext()) {
            // selectName gives the index in options of the current name, or -1 when it is none of
            // the eight.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name: skip it together with its value
                    reader.skipName()
                    reader.skipValue()
                }
                // If a key appears twice, the later value overwrites the earlier one.
                0 -> username = nullableStringAdapter.fromJson(reader)
                1 -> email = nullableStringAdapter.fromJson(reader)
                2 -> fullname = nullableStringAdapter.fromJson(reader)
                3 -> phone = nullableStringAdapter.fromJson(reader)
                4 -> phoneVerify = nullableStringAdapter.fromJson(reader)
                5 -> status = nullableStringAdapter.fromJson(reader)
                6 -> activePlan = nullableBooleanAdapter.fromJson(reader)
                7 -> sub = nullableListOfSubInfoAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return UserProfile(username, email, fullname, phone, phoneVerify, status, activePlan, sub)
    }

    /**
     * value_ must not be null; every property is written, in the same order as options.
     */
    override fun toJson(writer: JsonWriter, value_: UserProfile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("fullname")
        nullableStringAdapter.toJson(writer, value_.fullname)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value_.phone)
        writer.name("phone_verify")
        nullableStringAdapter.toJson(writer, value_.phone_verify)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("active_plan")
        nullableBooleanAdapter.toJson(writer, value_.active_plan)
        writer.name("sub")
        nullableListOfSubInfoAdapter.toJson(writer, value_.sub)
        writer.endObject()
    }
}
