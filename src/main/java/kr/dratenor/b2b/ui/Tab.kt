/*
 * The three top-level screens; declaration order sets each ordinal.
 */
package kr.dratenor.b2b.ui

enum class Tab { HOME, CHAT, MORE }
