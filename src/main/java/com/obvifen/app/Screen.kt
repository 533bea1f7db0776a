package com.obvifen.app

/** Top-level screens. */
enum class Screen { LOGIN, PICKER, HOME, SETUP, SETTINGS, STATS }
