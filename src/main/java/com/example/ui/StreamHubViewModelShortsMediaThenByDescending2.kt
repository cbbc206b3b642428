package com.example.ui
