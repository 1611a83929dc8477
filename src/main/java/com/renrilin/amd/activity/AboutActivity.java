/*
 * Shows the about screen with four buttons. displayData compares the clicked view's id with those
 * buttons and opens CreditsActivity for credits, or LegalActivity with an "id" extra of "eula",
 * "privacy" or "terms", which LegalActivity reads to choose the text it shows.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renrilin.amd.R;

public class AboutActivity extends Activity{
  private Button credits, eula, privacy, terms;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    // The buttons are looked up only after setContentView has inflated the layout, and are kept so
    // that displayData can compare ids.
    credits = findViewById(R.id.credits_btn);
    eula = findViewById(R.id.eula_btn);
    privacy = findViewById(R.id.privacy_btn);
    terms = findViewById(R.id.terms_btn);
  }

  public void displayData(View v){
    int id = v.getId();
    if(id==credits.getId()){
      Intent i = new Intent(AboutActivity.this, CreditsActivity.class);
      startActivity(i);
    }
    if(id==eula.getId()){
      Intent i = new Intent(AboutActivity.this, LegalActivity.class);
      i.putExtra("id", "eula");
      startActivity(i);
    }
    if(id==privacy.getId()){
      Intent i = new Intent(AboutActivity.this, LegalActivity.class);
      i.putExtra("id", "privacy");
      startActivity(i);
    }
    if(id==terms.getId()){
      Intent i = new Intent(AboutActivity.this, LegalActivity.class);
      i.putExtra("id", "terms");
      startActivity(i);
    }
  }
}
