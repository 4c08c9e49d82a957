/*
 * Renders the onboarding country picker as a composable object whose state lives in three
 * MutableState holders supplied by its creator. The search field writes edits through
 * CountrySearchChange into the query state. Reading that state during composition makes the list
 * recompose, and CountryCatalog.filter reruns only when the query text changes. Each row gets a
 * CountryPickerItemClick built from that row's country and all three states, so the work of
 * selecting a country is done outside this class.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.CountryCatalog
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Country picker body: a search field followed by a scrollable list of countries
 * filtered by the current query. Tapping a row selects that country.
 */
private class CountryPickerContent(
    private val countrySearchQuery: MutableState<String>,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val showCountryPicker: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable function type, Compose calls this override
     * wherever the object is passed as content, and the annotation lets it emit UI.
     */
    @Composable
    override fun invoke() {

    Column {
        // The change handler is remembered without keys, so one CountrySearchChange bound to the
        // query state is reused across recompositions; the trailing icon is handed the same query
        // state.
        OutlinedTextField(
            value = countrySearchQuery.value,
            onValueChange = remember { CountrySearchChange(countrySearchQuery) },
            placeholder = { Text("Search…", color = SlateTextSecondary) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = SlateTextSecondary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = SlateTextPrimary,
                unfocusedTextColor = SlateTextPrimary,
                focusedBorderColor = GapporaConnectivityCyan,
                unfocusedBorderColor = SlateDivider
            ),
            trailingIcon = { SearchTrailingIcon(countrySearchQuery) }
        )
        // Reading the value here, during composition, subscribes this body to query edits, and the
        // string also serves as the cache key just below.
        val query = countrySearchQuery.value
        // The filter reruns only when the text differs from the last composition: typing "Ge"
        // after "G" refilters, while a recomposition with the same query reuses the cached list.
        val filtered = remember(query) {
            CountryCatalog.filter(countrySearchQuery.value)
        }
        // This plain scrolling Column composes every filtered row at once; heightIn caps the
        // visible area at 380dp and a taller list scrolls inside it.
        Column(
            Modifier.fillMaxWidth()
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // An empty result echoes the current query in a message rather than leaving a blank
            // box.
            if (filtered.isEmpty()) {
                Text(
                    "No country found matching \"${countrySearchQuery.value}\"",
                    color = SlateTextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp),
                    textAlign = TextAlign.Center
                )
            } else {
                for (country in filtered) {
                    // Keyed by country, so a row's handler is rebuilt when filtering puts a
                    // different country at that position in the loop.
                    val countryItemClickHandler = remember(country) {
                        CountryPickerItemClick(
                            country,
                            selectedCountry,
                            showCountryPicker,
                            countrySearchQuery
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = countryItemClickHandler)
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = country.flag, fontSize = 22.sp,
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // weight(1f) gives the name all leftover width, which pushes the dial code
                        // to the row's end edge.
                        Text(
                            country.name,
                            color = SlateTextPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            country.dialCode,
                            color = GapporaConnectivityCyan,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // A divider follows every row, including the last one.
                    HorizontalDivider(color = SlateDivider)
                }
            }
        }
    }
}
}
