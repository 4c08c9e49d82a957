/*
 * A Gson TypeToken for a map from a string key to a Pair of String and Int.
 */
package chat.nco.app.data.repository

import com.google.gson.reflect.TypeToken

class ScrollPositionsType : TypeToken<Map<String, Pair<String, Int>>>()
