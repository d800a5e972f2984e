/*
 * Choice between the two languages CN and EN.
 */
package com.lanlanix.device.util

enum class Language {
    CN, EN
}
