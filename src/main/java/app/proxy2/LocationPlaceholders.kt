package app.proxy2

/** The placeholder that stands for [host] in a log entry; see LogRedactor.redactHost. */
fun locationPlaceholder(host: String, placeholder: String): String = LogRedactor.redactHost(host, placeholder)
