package com.tallevo.android.util
