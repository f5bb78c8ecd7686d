/*
 * Abstract activity base that adds nothing to AppCompatActivity for subclasses.
 */
package com.miberen.mapapp;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseMapActivity3 extends AppCompatActivity {
}
