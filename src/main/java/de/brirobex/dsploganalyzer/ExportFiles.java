/*
 * Saves a Base64-encoded log or CSV export to a document the user picks in the system
 * create-document dialog. save checks and decodes the payload, then opens the dialog on the UI
 * thread. The activity passes the dialog's outcome to result, which writes the bytes on a
 * background thread. The active flag allows one export at a time. Pollers read the status JSON
 * without taking the lock, and it reads {"done":true,...} once finish runs.
 */
package de.brirobex.dsploganalyzer;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.io.OutputStream;

import org.json.JSONObject;

final class ExportFiles
{
    /**
     * The activity must match this request code in its activity result so that the dialog's
     * outcome reaches result.
     */
    static final int REQUEST=703;
    private final Activity activity;
    private byte[] bytes;
    private volatile String status="{}";
    private boolean active;
    ExportFiles(Activity activity){this.activity=activity;}

    synchronized String save(String name,String encoded)
    {
        if(active)return "busy";
        try
        {
            // Rejects names over 180 characters, names with slashes, backslashes or control
            // characters, names not ending in .welog or .csv, and payloads over 5,000,000
            // characters. For example, "a/b.csv" returns invalidRequest before anything is
            // decoded.
            if(name.length()>180||name.indexOf('/')>=0||name.indexOf('\\')>=0||name.matches("(?s).*[\\x00-\\x1f].*")||
                    !(name.endsWith(".welog")||name.endsWith(".csv"))||encoded.length()>5_000_000)return "invalidRequest";
            bytes=Base64.decode(encoded,Base64.DEFAULT);
            // Resets status to {} so that a poller does not see the previous export's done result
            // as this one's.
            active=true;status="{}";
            activity.runOnUiThread(()->
            {
                try
                {
                    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(name.endsWith(".csv")?"text/csv":"application/octet-stream").putExtra(Intent.EXTRA_TITLE,name);
                    activity.startActivityForResult(i,REQUEST);
                }
                catch(RuntimeException e){finish("storageError",false);}
            });return "";
        }
        catch(Exception e){return "storageError";}
    }
    String status(){return status;}
    private synchronized void finish(String error,boolean cancelled)
    {
        try
        {
            JSONObject o=new JSONObject().put("done",true);
            if(error!=null)o.put("error",error);
            if(cancelled)o.put("cancelled",true);
            status=o.toString();
        }
        catch(Exception e){status="{\"done\":true,\"error\":\"storageError\"}";}
        bytes=null;active=false;
    }
    synchronized void result(int code,Intent data)
    {
        if(!active)return;
        // A cancelled dialog or a missing URI ends with cancelled true and no error, and finish
        // drops the held bytes.
        if(code!=Activity.RESULT_OK||data==null||data.getData()==null){finish(null,true);return;}
        // The payload is kept in a local because finish clears the bytes field while the writer
        // thread may still need it.
        byte[] payload=bytes;
        new Thread(()->
        {try(OutputStream o=activity.getContentResolver().openOutputStream(data.getData())){if(o==null)throw new Exception();o.write(payload);o.flush();finish(null,false);}
            catch(Exception e){finish("storageError",false);}},"DSP-Log-Export").start();
    }
}
