/*
 * Stores a list of string lists in SharedPreferences as one nested JSON array string under a key,
 * and reads it back. Row order and element order are kept.
 */
package com.meldetec.gitamite.helper

import android.content.SharedPreferences
import org.json.JSONArray

fun saveArrayInSharedPref(
    key: String,
    value: List<List<String>>,
    sharedPreferences: SharedPreferences
) {
    val json = JSONArray().also {
        value.forEach { innerList ->
            it.put(
                JSONArray().also { innerArray ->
                    innerList.forEach { innerArray.put(it) }
                }
            )
        }
    }.toString()

    // apply() writes to disk in the background, but reads from this SharedPreferences see the new
    // string straight away.
    sharedPreferences.edit().putString(key, json).apply()
}

fun getArrayInSharedPref(
    key: String,
    sharedPreferences: SharedPreferences
): MutableList<MutableList<String>> {
    // A key that was never saved gives an empty mutable list, and nothing is parsed.
    if (!sharedPreferences.contains(key)) return mutableListOf()
    val json = sharedPreferences.getString(key, JSONArray().toString())
    val jsonArray = JSONArray(json)
    val list = mutableListOf<MutableList<String>>()

    for (i in 0 until jsonArray.length()) {
        val innerList = mutableListOf<String>()
        // Each inner array becomes one row; for example [["a","b"],[]] reads back as two rows, the
        // second empty.
        for (j in 0 until jsonArray.getJSONArray(i).length()) {
            innerList.add(jsonArray.getJSONArray(i).getString(j))
        }
        list.add(innerList)
    }

    return list
}
