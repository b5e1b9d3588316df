package com.tallevo.android.util

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.parser.CronParser
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.CommandVocabulary
import com.tallevo.android.command.impl.BurstSpec
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.command.impl.VideoSpec

/**
 * Validates crontab content.
 *
 * Checks:
 * - Cron syntax validity using cron-utils library
 * - Grammar: allowed command set + capture parameters ([BurstSpec], [VideoSpec], [CaptureGrammar])
 *
 * Usage:
 * ```
 * val result = CrontabValidator.validate(crontabContent)
 * if (!result.isValid) {
 *     Log.e(TAG, "Invalid crontab: ${result.errors}")
 * }
 * ```
 */
class CrontabValidator {

    companion object {
        private const val TAG = "CrontabValidator"

        private val VALID_CAPTURE_TYPES = setOf("image", "burst", "video")

        /**
         * Validates complete crontab file content.
         *
         * @param crontabContent The crontab file content (can include comments and empty lines)
         * @return ValidationResult with validation details
         */
        fun validate(crontabContent: String): ValidationResult {
            val errors = mutableListOf<ValidationError>()
            val warnings = mutableListOf<String>()

            // Whitespace-only content counts as valid; the warning is the only signal that nothing
            // was scheduled.
            if (crontabContent.isBlank()) {
                warnings.add("Crontab is empty")
                return ValidationResult(
                    isValid = true,
                    validCommandCount = 0,
                    errors = errors,
                    warnings = warnings
                )
            }

            var validCount = 0

            val lines = crontabContent.lines()

            // Line numbers are 1-based and include blank and comment lines, so they match the file
            // as written.
            lines.forEachIndexed { index, rawLine ->
                val lineNum = index + 1
                // Trimming first means indented comments and whitespace-only lines are skipped,
                // and the split below gets no empty leading token.
                val line = rawLine.trim()

                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith("#")) {
                    // A '#' marks a comment only as the first non-blank character; a '#' after a
                    // command stays part of that command.
                    return@forEachIndexed
                }

                val error = validateLine(line, lineNum)
                if (error != null) {
                    errors.add(error)
                } else {
                    validCount++
                }
            }

            // Check if any commands found
            if (validCount == 0 && errors.isEmpty()) {
                // Reached only when every line was skipped. Content with errors gets no such
                // warning, and this result stays valid.
                warnings.add("No valid commands found in crontab (only comments or empty lines)")
            }

            // One bad line makes the whole result invalid, while validCommandCount still counts
            // the lines that passed.
            return ValidationResult(
                isValid = errors.isEmpty(),
                validCommandCount = validCount,
                errors = errors,
                warnings = warnings
            )
        }

        /**
         * Validates a single crontab line.
         *
         * @return ValidationError if invalid, null if valid
         */
        private fun validateLine(line: String, lineNum: Int): ValidationError? {
            // Must have 6+ fields (5 cron fields + command): the first five tokens are
            // the schedule, the rest the command.
            val parts = line.split(Regex("\\s+"))
            // For "0 6 * * * capture image" the split gives six tokens: schedule "0 6 * * *" and
            // command "capture image". Tabs and repeated spaces separate tokens too.
            if (parts.size < 6) {
                return ValidationError(
                    lineNum,
                    line,
                    "Invalid format: expected '<cron expr> <command>' (5 cron fields + command)"
                )
            }

            // Full-grammar validation via cron-utils; only the 5-field UNIX format is accepted.
            val cronExpr = parts.take(5).joinToString(" ")
            try {
                // The UNIX definition is the five-field form, which matches the five tokens taken
                // above.
                val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX))
                parser.parse(cronExpr)
            } catch (e: IllegalArgumentException) {
                return ValidationError(lineNum, line, "Invalid cron expression '$cronExpr': ${e.message}")
            } catch (e: Exception) {
                // Any other parser failure still becomes an error for this line instead of ending
                // the whole validation.
                return ValidationError(lineNum, line, "Failed to parse cron expression '$cronExpr': ${e.message}")
            }

            // Extract command (everything after cron expression)
            val commandParts = parts.drop(5)
            if (commandParts.isEmpty()) {
                return ValidationError(lineNum, line, "No command specified after cron expression")
            }

            val command = CommandVocabulary.body(commandParts.joinToString(" "))
            // Only the lowercased first word chooses the messages below; matching itself is left
            // to kindOf.
            val commandName = command.substringBefore(' ').lowercase()

            // Motion forms that cron does not accept get a specific message.
            val cronKind = CommandVocabulary.kindOf(command, CommandSource.CRON)
            // Checked before the generic branch so a rejected motion form gets its own message
            // instead of "Unknown command".
            if (commandName == "motion" && cronKind == null) {
                return ValidationError(lineNum, line, "Cron only accepts motion on or motion off")
            }

            // A command known only outside cron is reported as not allowed; anything
            // else unrecognised is reported as unknown.
            if (cronKind == null) {
                val smsKind = CommandVocabulary.kindOf(command, CommandSource.SMS)
                // A command that matches for SMS but is flagged as not cron-capable is reported as
                // forbidden. Anything else is reported as unknown, with CRON_FIRST_WORDS listed.
                val message = if (smsKind != null && !smsKind.cron) {
                    "Command not allowed in a crontab: '$commandName'"
                } else {
                    "Unknown command: '$commandName'. Valid commands: " +
                        CommandVocabulary.CRON_FIRST_WORDS.joinToString(", ")
                }
                return ValidationError(lineNum, line, message)
            }

            // A cron-source match can still carry cron = false, and such a command is refused too.
            if (!cronKind.cron) {
                return ValidationError(lineNum, line, "Command not allowed in a crontab: '$commandName'")
            }

            // Grammar check for allowed capture commands
            if (commandName == "capture") {
                validateCaptureCommand(command.split(" "), lineNum, line)?.let { error ->
                    return error
                }
            }

            return null
        }

        private fun validateCaptureCommand(
            commandParts: List<String>,
            lineNum: Int,
            line: String
        ): ValidationError? {
            if (commandParts.size < 2) {
                return ValidationError(lineNum, line, "Capture command requires a type (image, burst, or video)")
            }

            // Lowercased, so "Image" and "IMAGE" are accepted as types.
            val captureType = commandParts[1].lowercase()

            if (captureType !in VALID_CAPTURE_TYPES) {
                return ValidationError(
                    lineNum,
                    line,
                    "Invalid capture type: '$captureType'. Valid types: ${VALID_CAPTURE_TYPES.joinToString(", ")}"
                )
            }

            val fullCommand = commandParts.joinToString(" ")

            if (captureType == "burst") {
                // Any token equal to "count" in any case satisfies this; BurstSpec then judges the
                // rest.
                if (!commandParts.any { it.lowercase() == "count" }) {
                    return ValidationError(lineNum, line, "Burst capture requires 'count' parameter")
                }
                BurstSpec.refusal(fullCommand)?.let { refusal ->
                    return ValidationError(lineNum, line, "Burst capture: $refusal")
                }
            }

            // Burst and video specs are reduced to their image command before the grammar check
            val imageCommand: String? = when (captureType) {
                "burst" -> BurstSpec.parse(fullCommand)?.imageCommand
                "video" -> {
                    val spec = VideoSpec.parse(fullCommand)
                    if (spec != null) {
                        // A video refusal returns before the reduced image command is checked.
                        spec.refusal?.let { refusal ->
                            return ValidationError(lineNum, line, "Video capture: $refusal")
                        }
                        spec.imageCommand
                    } else {
                        null
                    }
                }
                else -> fullCommand
            }

            // Null means BurstSpec or VideoSpec could not parse the command, so the grammar check
            // is skipped. Image commands always reach it unchanged.
            if (imageCommand != null) {
                CaptureGrammar.refusal(imageCommand)?.let { refusal ->
                    return ValidationError(lineNum, line, "Capture: $refusal")
                }
            }

            return null
        }
    }

    /**
     * Validation error with line number and description.
     */
    data class ValidationError(
        val lineNumber: Int,
        val line: String,
        val error: String
    )

    /**
     * Result of crontab validation.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val validCommandCount: Int,
        val errors: List<ValidationError>,
        val warnings: List<String>
    ) {
        // Convenience computed properties
        val errorSummary: String get() = if (errors.isEmpty()) {
            "No errors"
        } else {
            errors.joinToString("\n") { "Line ${it.lineNumber}: ${it.error}" }
        }

        val warningSummary: String get() = if (warnings.isEmpty()) {
            "No warnings"
        } else {
            warnings.joinToString("\n")
        }
    }

}
