/*
 * Runs one HTTP request at a time against a short allow-list of endpoints, keeping the request
 * body and the response in temp files in the cache directory. Callers must call prepare, then
 * write until the declared length has arrived, then start. run then works on a worker thread and
 * reports through status. After that, read returns the response in Base64 slices and close deletes
 * the files. The running flag is checked under the object lock, so the other calls do not touch
 * the files while the worker uses them.
 */
package de.brirobex.dsploganalyzer;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class LoaderHttp
{
    /**
     * Accepts only two kinds of request. One is an HTTPS GET of one fixed query on the root path
     * of two named hosts. The other is a plain HTTP GET of /api/info or POST of /api/eol at the
     * mini display's address, the setting dsploganalyzer.mini (192.168.4.1 unless set). A URL with
     * an explicit port, user info or fragment fails both checks.
     */
    static boolean allowed(URL u,String method)
    {
        boolean routed=u.getUserInfo()==null&&u.getRef()==null&&u.getPort()==-1&&
                "https".equals(u.getProtocol())&&("vendor.example".equals(u.getHost())||"www.vendor.example".equals(u.getHost()))&&
                "GET".equals(method)&&"/".equals(u.getPath())&&"rest_route=%2Fvendor-dsp%2Fv1%2Fanalyzer-access".equals(u.getQuery());
        boolean mini=u.getUserInfo()==null&&u.getRef()==null&&u.getPort()==-1&&"http".equals(u.getProtocol())&&System.getProperty("dsploganalyzer.mini","192.168.4.1").equals(u.getHost())&&
                (("GET".equals(method)&&"/api/info".equals(u.getPath()))||("POST".equals(method)&&"/api/eol".equals(u.getPath())));
        return routed||mini;
    }
    private final Context context;
    private URL url;
    private File request,response;
    private FileOutputStream upload;
    private JSONObject headers;
    private String method;
    /**
     * expected is the declared body length, written counts the body bytes stored so far, and limit
     * is the largest response accepted.
     */
    private int expected,written,limit;
    private volatile String status="{}";
    private boolean running;
    private Thread worker;
    private volatile HttpURLConnection active;
    LoaderHttp(Context c){context=c;}
    synchronized String prepare(String address,String method,String json,int maximum,int length)
    {
        if(running)return "Netzwerkdienst ist beschäftigt.";close();
        try
        {
            url=new URL(address);
            // The response limit must lie between 1 and 24576 bytes. The body is capped at 2048
            // bytes for HTTPS and 9000 for HTTP, and only POST may declare a non-zero body.
            if(!allowed(url,method)||maximum<1||maximum>24576||length<0||length>("https".equals(url.getProtocol())?2048:9000)||
            !("POST".equals(method)||length==0))throw new IOException("Ungültige Update-Anfrage.");
            this.method=method;headers=new JSONObject(json);limit=maximum;expected=length;written=0;
            response=File.createTempFile("dsp-response-",".tmp",context.getCacheDir());
            // The request file exists only for a non-empty body, so with expected 0 start finds
            // written equal to expected and no upload to close.
            if(length>0){request=File.createTempFile("dsp-request-",".tmp",context.getCacheDir());upload=new FileOutputStream(request);}
            status="{\"done\":false}";return "";
        }
        catch(Exception e){close();return message(e);}
    }
    synchronized String write(String encoded)
    {
        try
        {
            // An encoded block may have at most 88,000 characters. A chunk past the declared size
            // is refused unwritten; with expected 100 and written 90, a 20-byte chunk fails.
            if(upload==null||running||encoded.length()>88_000)throw new IOException("Ungültiger Upload-Block.");
            byte[] part=Base64.decode(encoded,Base64.DEFAULT);
            if(part.length>expected-written)throw new IOException("Upload ist größer als erwartet.");
            upload.write(part);written+=part.length;return "";
        }
        catch(Exception e){return message(e);}
    }
    synchronized String start()
    {
        // start refuses until written equals expected. Closing the upload stream first flushes the
        // body into the file the worker reads.
        if(running||response==null||written!=expected)return "Upload nicht vollständig.";
        try{if(upload!=null)upload.close();upload=null;running=true;worker=new Thread(this::run,"DSP-Loader-HTTP");worker.start();return "";}
        catch(IOException e){return message(e);}
    }
    private void run()
    {
        JSONObject out=new JSONObject();
        try(LoaderNetworks.Lease lease=LoaderNetworks.acquire(context,"http".equals(url.getProtocol())))
        {
            URL current=url;boolean local="http".equals(url.getProtocol());
            // Allows at most three connections, the first plus two redirects; a redirect on the
            // third attempt throws.
            for(int attempt=0;attempt<3;attempt++)
            {
                HttpURLConnection c=active=lease.open(current);
                try
                {
                    c.setInstanceFollowRedirects(false);c.setConnectTimeout(local?2500:10_000);c.setReadTimeout(5000);c.setUseCaches(false);
                    c.setRequestMethod(method);c.setRequestProperty("Connection","close");
                    Iterator<String> names=headers.keys();
                    // Forwards only content-type and the three token headers from the caller's
                    // JSON, matched case-insensitively, and drops every other key.
                    while(names.hasNext())
{String name=names.next();String lower=name.toLowerCase(Locale.ROOT);if(lower.equals("content-type")||lower.equals("x-ota-token")||lower.equals("x-dtc-commit")||lower.equals("x-we-developer"))c.setRequestProperty(name,headers.getString(name));}
                    if("POST".equals(method))
                    {
                        // Fixed-length streaming declares exactly expected bytes. Only a local
                        // upload passes progress to transfer, so only then does status report sent
                        // counts mid-run.
                        c.setDoOutput(true);c.setFixedLengthStreamingMode(expected);try(OutputStream o=c.getOutputStream();InputStream i=request==null?null:new FileInputStream(request))
                        {if(i!=null)transfer(i,o,expected,local);}
                    }
                    int code=c.getResponseCode();String location=c.getHeaderField("Location");
                    if(code>=300&&code<400&&location!=null)
                    {
                        URL next=new URL(current,location);
                        // Follows a redirect only for a remote GET whose target, resolved against
                        // the current URL, passes allowed.
                        if(attempt==2||local||!"GET".equals(method)||!allowed(next,method))throw new IOException("Unerwartete Weiterleitung.");
                        current=next;continue;
                    }
                    // Error responses are read from the error stream. A body over limit raises an
                    // error rather than being cut short.
                    int length;try(InputStream in=code>=400?c.getErrorStream():c.getInputStream();OutputStream o=new FileOutputStream(response))
                    {length=in==null?0:transfer(in,o,limit,false);}
                    out.put("status",code).put("length",length).put("ota",c.getHeaderField("X-OTA-Message"));
                    break;
                }
                finally{c.disconnect();active=null;}
            }
        }
        catch(Exception e){try{out.put("error",message(e));}catch(Exception ignored){}}
        finally{synchronized(this){try{out.put("done",true);}catch(Exception ignored){}running=false;worker=null;status=out.toString();}}
    }
    private int transfer(InputStream in,OutputStream out,int maximum,boolean progress)throws IOException
    {
        // Checks the total before writing each block, so an oversized stream throws after the
        // blocks before it have been written.
        byte[] block=new byte[32_768];int total=0,r;while((r=in.read(block))!=-1){total+=r;if(total>maximum)throw new IOException("Datei größer als erwartet.");out.write(block,0,r);if(progress)status="{\"done\":false,\"sent\":"+total+"}";}return total;
    }
    String status(){return status;}
    synchronized String read(int offset,int length)
    {
        // Returns an empty string for bad arguments, during a run, or when the range passes the
        // end of the file, since readFully then throws.
        if(running||response==null||offset<0||length<0||length>65_536)return "";
        try(RandomAccessFile r=new RandomAccessFile(response,"r"))
        {byte[] b=new byte[length];r.seek(offset);r.readFully(b);return Base64.encodeToString(b,Base64.NO_WRAP);}
        catch(IOException e){return "";}
    }
    synchronized void close()
    {
        // During a run, close only disconnects the live connection and interrupts the worker. The
        // temp files stay until close is called again after running is cleared.
        if(running){HttpURLConnection c=active;if(c!=null)c.disconnect();Thread t=worker;if(t!=null)t.interrupt();return;}
        if(upload!=null)try{upload.close();}catch(IOException ignored){}
        upload=null;if(request!=null)request.delete();if(response!=null)response.delete();request=response=null;
    }
    private static String message(Exception e){return e.getMessage()==null?"Netzwerkfehler.":e.getMessage();}
}
