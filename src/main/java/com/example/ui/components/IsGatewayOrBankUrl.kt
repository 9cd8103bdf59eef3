package com.example.ui.components

// Payment providers and the national card network (Shaparak) the bank pages are served from
private val GATEWAY_HOSTS = listOf(
    "shaparak.ir", "zarinpal.com", "idpay.ir", "zibal.ir", "payping.ir", "nextpay.org", "pay.ir", "sep.ir"
)

/**
 * True for the site's own redirect to the bank (/gateway/send/<n>) and for pages of a payment
 * provider or bank (the host or one of its subdomains).
 */
internal fun isGatewayOrBankUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val uri = android.net.Uri.parse(url)
    if (uri.path.orEmpty().contains("/gateway/send/")) return true
    val host = uri.host?.lowercase() ?: return false
    return GATEWAY_HOSTS.any { host == it || host.endsWith(".$it") }
}
