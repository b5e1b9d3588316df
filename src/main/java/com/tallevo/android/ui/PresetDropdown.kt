package com.tallevo.android.ui

import android.view.View
import android.widget.ArrayAdapter
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A drop-down of preset values plus an "Other…" entry that reveals a free-text field.
 * The first preset is selected at bind time; [value] returns the chosen preset, or the
 * trimmed free text when "Other…" is chosen.
 */
object PresetDropdown {
  const val OTHER = "Other…"

  fun bind(dd: MaterialAutoCompleteTextView, custom: TextInputLayout, presets: List<String>) {
    val entries = presets + OTHER
    dd.setAdapter(ArrayAdapter(dd.context, android.R.layout.simple_list_item_1, entries))
    dd.setText(entries.first(), false)
    custom.visibility = if (entries.first() == OTHER) View.VISIBLE else View.GONE
    dd.setOnItemClickListener { _, _, position, _ ->
      custom.visibility = if (entries[position] == OTHER) View.VISIBLE else View.GONE
    }
  }

  fun value(dd: MaterialAutoCompleteTextView, customField: TextInputEditText): String {
    val chosen = dd.text?.toString()?.trim().orEmpty()
    return if (chosen == OTHER) customField.text?.toString()?.trim().orEmpty() else chosen
  }
}
