/*
 * Reads and writes SubInfo with Moshi, matching the four keys by index and handing each value to a
 * boxed delegate adapter. Every field is optional: absent keys and JSON nulls both end up as null,
 * so fromJson never throws for a missing property, and toJson writes null fields out explicitly.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * اداپتور Moshi برای تبدیل SubInfo
 */
class SubInfoJsonAdapter(moshi: Moshi) : JsonAdapter<SubInfo>() {
    private val options = JsonReader.Options.of("status", "d_expire", "s_expire", "remaining")
    /**
     * javaObjectType asks for the boxed type, so the adapter returns null for a JSON null instead
     * of failing.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "status")
    /**
     * Shared by d_expire and s_expire, since both are Long.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "d_expire")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "remaining")

    override fun fromJson(reader: JsonReader): SubInfo {
        var status: Boolean? = null
        var d_expire: Long? = null
        var s_expire: Long? = null
        var remaining: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> status = nullableBooleanAdapter.fromJson(reader)
                1 -> d_expire = nullableLongAdapter.fromJson(reader)
                2 -> s_expire = nullableLongAdapter.fromJson(reader)
                3 -> remaining = nullableIntAdapter.fromJson(reader)
                -1 -> {
                    // Keys outside the four options are skipped, name first and then value, so
                    // extra fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SubInfo(
            status = status,
            d_expire = d_expire,
            s_expire = s_expire,
            remaining = remaining
        )
    }

    /**
     * A null SubInfo itself cannot be written; only null fields inside it are allowed.
     */
    override fun toJson(writer: JsonWriter, value_: SubInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        nullableBooleanAdapter.toJson(writer, value_.status)
        writer.name("d_expire")
        nullableLongAdapter.toJson(writer, value_.d_expire)
        writer.name("s_expire")
        nullableLongAdapter.toJson(writer, value_.s_expire)
        writer.name("remaining")
        nullableIntAdapter.toJson(writer, value_.remaining)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SubInfo)"
}
