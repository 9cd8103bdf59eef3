/*
 * Converts ProfileResponse to and from JSON with Moshi by hand. fromJson reads the object's keys
 * in any order into local nullable values, skips keys it does not know, then builds the result.
 * toJson always writes all four keys in a fixed order. Each field goes through its own delegate
 * adapter, built once in the constructor. status and code must be present and non-null, while link
 * and result may be absent or null.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * کلاس Adapter برای Moshi جهت تبدیل ProfileResponse
 */
class ProfileResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ProfileResponse>() {
    /**
     * Option indexes 0 to 3 match the when branches in fromJson, so the order of these names must
     * not change.
     */
    private val options = JsonReader.Options.of("status", "code", "link", "result")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "status")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "link")
    private val nullableListOfUserProfileAdapter: JsonAdapter<List<UserProfile>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, UserProfile::class.java),
        emptySet(),
        "result"
    )

    override fun fromJson(reader: JsonReader): ProfileResponse {
        var status: Boolean? = null
        var code: Int? = null
        var link: String? = null
        var result: List<UserProfile>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for status throws here at once, before the missing-property
                    // check below is reached.
                    status = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                }
                1 -> {
                    code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
                }
                2 -> {
                    link = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    result = nullableListOfUserProfileAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown keys give -1. Skipping the name and then the value keeps the reader
                    // in step, so an extra "id": 5 is simply dropped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local value null. A missing status or code
        // therefore throws, while a missing link or result just stays null.
        return ProfileResponse(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code ?: throw Util.missingProperty("code", "code", reader),
            link = link,
            result = result
        )
    }

    override fun toJson(writer: JsonWriter, value_: ProfileResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        booleanAdapter.toJson(writer, value_.status)
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("link")
        nullableStringAdapter.toJson(writer, value_.link)
        writer.name("result")
        nullableListOfUserProfileAdapter.toJson(writer, value_.result)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ProfileResponse)"
}
