/*
 * Strips unwanted lines from a text configuration file and offers two separate checks of its
 * key=value syntax. cleanConfigurationFile reads the file and passes the text to
 * cleanConfigurationContent. That method drops each line matched by isServerMetadataLine or
 * isMalformedLine. The file is rewritten only when the text changed, after the old file is copied
 * to a .backup file beside it. validateConfigurationSyntax lists problems line by line, while
 * isValidPropertiesFormat only asks whether java.util.Properties can load the text.
 */
package com.tallevo.android.util

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

/**
 * Cleans problematic lines from configuration files
 */
object ConfigurationCleaner {
    
    private const val TAG = "ConfigurationCleaner"
    
    /**
     * Cleans configuration file by removing problematic lines
     */
    fun cleanConfigurationFile(context: Context, configFile: File): Boolean {
        // A missing file returns false, the same result as a file needing no changes or a failure.
        if (!configFile.exists()) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "cleanConfigurationFile", "config_file_not_found", mapOf("path" to "<redacted>"))
            return false
        }
        
        return try {
            val originalContent = configFile.readText()
            val cleanedContent = cleanConfigurationContent(context, originalContent)
            
            // lines() also splits on \r\n but the join uses \n alone, so CRLF text differs after
            // cleaning even when no line is removed, and that still causes a backup and rewrite.
            if (cleanedContent != originalContent) {
                // Create backup
                val backupFile = File(configFile.parent, "${configFile.name}.backup")
                // Copying before the write preserves the previous text; overwrite = true keeps
                // only the latest pre-clean copy.
                configFile.copyTo(backupFile, overwrite = true)
                
                // Write cleaned content
                configFile.writeText(cleanedContent)
                
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "cleanConfigurationFile", "config_file_cleaned", mapOf("backup_created" to "true"))
                true
            } else {
                MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "cleanConfigurationFile", "config_file_already_clean", mapOf("status" to "no_changes_needed"))
                false
            }
            
        } catch (e: Exception) {
            // Any read, copy or write failure is reported here and turned into false.
            ExceptionHandler.handle(context, "ConfigurationCleaner", "cleanConfigurationFile", e, "Error cleaning configuration file")
            false
        }
    }
    
    /**
     * Cleans configuration content by removing problematic lines
     */
    fun cleanConfigurationContent(context: Context, content: String): String {
        val lines = content.lines()
        val cleanedLines = mutableListOf<String>()
        var removedCount = 0
        
        // Tests run on the trimmed line, but kept lines are added untrimmed, so indentation
        // survives; a line matching both checks is counted once, as metadata.
        lines.forEachIndexed { index, line ->
            val trimmedLine = line.trim()
            
            // Check if line should be removed
            when {
                isServerMetadataLine(trimmedLine) -> {
                    removedCount++
                    MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "clean_config", "metadata_removed", mapOf("line_num" to (index + 1).toString()))
                }
                isMalformedLine(trimmedLine) -> {
                    removedCount++
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "clean_config", "malformed_removed", mapOf("line_num" to (index + 1).toString()))
                }
                else -> {
                    cleanedLines.add(line)
                }
            }
        }
        
        if (removedCount > 0) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "cleanConfigurationContent", "problematic_lines_removed", mapOf("removed_count" to removedCount.toString()))
        }
        
        // A trailing newline survives: "a=1\n".lines() gives ["a=1", ""], which joins back to
        // "a=1\n".
        return cleanedLines.joinToString("\n")
    }
    
    /**
     * Checks if line is server metadata that should be removed
     */
    private fun isServerMetadataLine(line: String): Boolean {
        // Matches the literal markers <DV- or </DV- anywhere in the line, or the literal text
        // \#\#\# with its backslashes.
        return line.startsWith("<DV-") || 
               line.contains("<DV-") || 
               line.contains("</DV-") ||
               line.contains("\\#\\#\\#")
    }
    
    /**
     * Checks if line is malformed and should be removed
     */
    private fun isMalformedLine(line: String): Boolean {
        // A line such as "=5" has no key; it is kept only if it also contains a backslash followed
        // by =.
        return line.startsWith("=") && !line.contains("\\=")
    }
    
    /**
     * Validates configuration syntax
     */
    fun validateConfigurationSyntax(content: String): List<String> {
        val errors = mutableListOf<String>()
        val lines = content.lines()
        
        lines.forEachIndexed { index, line ->
            val trimmedLine = line.trim()
            
            // Only # counts as a comment here, so a line starting with ! is checked as key=value.
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                return@forEachIndexed // Skip empty lines and comments
            }
            
            if (!trimmedLine.contains("=")) {
                errors.add("Line ${index + 1}: Missing '=' separator: '$trimmedLine'")
                return@forEachIndexed
            }
            
            // limit = 2 splits at the first = only, so "url=a=b" gives key "url" and value "a=b".
            val parts = trimmedLine.split("=", limit = 2)
            if (parts.size != 2) {
                errors.add("Line ${index + 1}: Invalid format: '$trimmedLine'")
                return@forEachIndexed
            }
            
            val key = parts[0].trim()
            // For "  = x" the trimmed key is empty, and the line is reported with its 1-based
            // number.
            if (key.isEmpty()) {
                errors.add("Line ${index + 1}: Empty key: '$trimmedLine'")
            }
        }
        
        return errors
    }
    
    /**
     * Checks if configuration has valid Properties format
     */
    fun isValidPropertiesFormat(content: String): Boolean {
        return try {
            val properties = Properties()
            properties.load(ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)))
            true
        } catch (e: Exception) {
            false
        }
    }
}
