/*
 * Shows one legal text chosen by the "id" extra: "eula", "privacy" or "terms". onCreate sets the
 * title and stores the matching raw resource stream in a field, then readTxt reads that stream to
 * the end and returns it as the body text.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renrilin.amd.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Actividad creada para mostrar la informacion respecto a EULA Terminos de uso Privacidad
 */
public class LegalActivity extends Activity {
  /**
   * Set in onCreate just before each readTxt call, which reads whatever stream this field holds.
   */
  private InputStream inputStream;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.activity_legal);

    String id = getIntent().getStringExtra("id");
    TextView docName = this.findViewById(R.id.docName);
    TextView myDoc = this.findViewById(R.id.myDocument);

    // An id matching none of the three cases leaves both views with their layout defaults.
    if (id.equals("eula")) {
      docName.setText("End User License Agreement");
      inputStream = getResources().openRawResource(R.raw.eula);
      myDoc.setText(readTxt());
    }
    if (id.equals("privacy")) {
      docName.setText("Privacy terms");
      inputStream = getResources().openRawResource(R.raw.privacy);
      myDoc.setText(readTxt());
    }
    if (id.equals("terms")) {
      docName.setText("Use terms");
      inputStream = getResources().openRawResource(R.raw.terms);
      myDoc.setText(readTxt());
    }
  }

  /**
   * Reads one byte at a time until read returns -1, then closes the stream. On an IOException it
   * returns whatever was read so far. toString decodes the bytes with the platform default
   * charset.
   */
  private String readTxt() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int i;
    try {
      i = inputStream.read();
      while (i != -1) {
        byteArrayOutputStream.write(i);
        i = inputStream.read();
      }
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return byteArrayOutputStream.toString();
  }
}
