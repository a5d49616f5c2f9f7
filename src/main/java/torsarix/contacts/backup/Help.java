/*
 * Shows the help screen by inflating the activity_help layout and does nothing else.
 */
package torsarix.contacts.backup;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Help extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
