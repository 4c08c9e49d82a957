package chat.nco.app.ui.screens.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.ui.theme.SlateTextSecondary

/** Stores the typed country search text. */
internal class CountrySearchChange(
    private val countrySearchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        countrySearchQuery.value = query
    }
}

/** A clear button at the end of the country search field while it holds text. */
@Composable
internal fun SearchTrailingIcon(countrySearchQuery: MutableState<String>) {
    if (countrySearchQuery.value.isEmpty()) return
    IconButton(onClick = { countrySearchQuery.value = "" }) {
        Icon(Icons.Default.Close, contentDescription = "Clear search", tint = SlateTextSecondary)
    }
}

/** Selects the tapped country and closes the picker, clearing the search for the next opening. */
internal class CountryPickerItemClick(
    private val country: CountryPrefix,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val showCountryPicker: MutableState<Boolean>,
    private val countrySearchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCountry.value = country
        showCountryPicker.value = false
        countrySearchQuery.value = ""
    }
}
