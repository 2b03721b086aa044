/*
 * Picks the Android Network an HTTP transfer binds to and wraps it in a Lease whose open connects
 * over that network with no proxy. For the local device it looks for a Wi-Fi network holding a
 * 192.168.4.x client address. Otherwise it prefers the active network if it is a VPN or validated,
 * then any validated non-cellular network. As a last resort it requests a cellular network and
 * waits for it to validate. Only that last path leaves a callback registered, and closing the
 * lease unregisters it, so every lease must be closed.
 */
package de.brirobex.dsploganalyzer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class LoaderNetworks
{
    private static final String OFFLINE="Kein Internetzugang. Mobile Daten einschalten oder mit dem Internet verbinden.";
    /**
     * Holds the chosen network and, for a requested cellular network, the manager and callback
     * whose registration keeps that request in force until close.
     */
    static final class Lease implements AutoCloseable
    {
        final Network network;
        private ConnectivityManager manager;
        private ConnectivityManager.NetworkCallback callback;
        Lease(Network n){network=n;}
        Lease(Network n,ConnectivityManager m,ConnectivityManager.NetworkCallback c){network=n;manager=m;callback=c;}
        HttpURLConnection open(URL u)throws IOException{return (HttpURLConnection)network.openConnection(u,Proxy.NO_PROXY);}
        /**
         * The first close unregisters and clears the callback and later calls return at once;
         * failures to unregister are ignored.
         */
        @Override public synchronized void close()
        {
            ConnectivityManager.NetworkCallback c=callback;
            if(c==null)return;
            try{manager.unregisterNetworkCallback(c);}catch(RuntimeException ignored){}
            callback=null;manager=null;
        }
    }
    static Lease acquire(Context context,boolean mini)throws IOException
    {
        // Waits up to 15,000 ms for a cellular network by default.
        return acquire((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE),mini,15_000);
    }
    private static boolean validated(NetworkCapabilities n)
    {
        // Requires validated, meaning the system confirmed working internet access, not only that
        // the network claims the internet capability.
        return n!=null&&n.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)&&
                n.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    static Lease acquire(ConnectivityManager manager,boolean mini,long timeout)throws IOException
    {
        if(manager==null)throw new IOException("Netzwerkdienst ist nicht verfügbar.");
        if(mini)
        {
            for(Network n:manager.getAllNetworks())
            {
                NetworkCapabilities c=manager.getNetworkCapabilities(n);
                if(c==null||!c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))continue;
                LinkProperties p=manager.getLinkProperties(n);
                // Wi-Fi network holding a client address 192.168.4.2-254
                if(p!=null)for(LinkAddress address:p.getLinkAddresses())
                {
                    byte[] b=address.getAddress().getAddress();
                    if(b.length==4&&(b[0]&255)==192&&(b[1]&255)==168&&b[2]==4&&(b[3]&255)>1&&(b[3]&255)<255)return new Lease(n);
                }
            }
            throw new IOException("Mit WE-Mini-Display verbinden.");
        }
        Network active=manager.getActiveNetwork();
        NetworkCapabilities activeCaps=active==null?null:manager.getNetworkCapabilities(active);
        // Returns a VPN active network even when it is not validated, so the transfer uses the
        // VPN.
        if(activeCaps!=null&&activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return new Lease(active);
        if(validated(activeCaps))return new Lease(active);
        for(Network n:manager.getAllNetworks())
        {
            NetworkCapabilities c=manager.getNetworkCapabilities(n);
            // Skips cellular networks in this pass, so mobile data is used only through the
            // explicit request below.
            if(!validated(c)||c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))continue;
            return new Lease(n);
        }
        CountDownLatch ready=new CountDownLatch(1);
        AtomicReference<Network> found=new AtomicReference<>();
        AtomicReference<Network> available=new AtomicReference<>();
        ConnectivityManager.NetworkCallback callback=new ConnectivityManager.NetworkCallback()
        {
            @Override public void onAvailable(Network n){available.set(n);}
            @Override public void onCapabilitiesChanged(Network n,NetworkCapabilities c)
            {
                if(c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)&&validated(c))
                {
                    found.set(n);ready.countDown();
                }
            }
            // Clears a lost network only while it is still the stored one, so a newer value set
            // meanwhile is not wiped.
            @Override public void onLost(Network n){Network f=found.get();if(n.equals(f))found.compareAndSet(f,null);Network a=available.get();if(n.equals(a))available.compareAndSet(a,null);}
            // onUnavailable releases the latch with found still null, so the wait ends with the
            // offline error.
            @Override public void onUnavailable(){ready.countDown();}
        };
        try
        {
            try
            {
                manager.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),callback);
                long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeout);
                while(found.get()==null)
                {
                    long wait=deadline-System.nanoTime();
                    // Waits in slices of at most 100 ms until the deadline passes, the latch
                    // opens, or polling finds a validated network. With a timeout of 15,000 ms
                    // that is about 150 checks.
                    if(wait<=0||ready.await(Math.min(wait,TimeUnit.MILLISECONDS.toNanos(100)),TimeUnit.NANOSECONDS))break;
                    Network a=available.get();NetworkCapabilities c=a==null?null:manager.getNetworkCapabilities(a);
                    // Polling catches an available network that validated without a capabilities
                    // callback marking it found.
                    if(validated(c)&&c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))found.set(a);
                }
                Network n=found.get();
                if(n==null)throw new IOException(OFFLINE);
                // On success the lease takes over the callback, which stays registered until the
                // lease is closed.
                return new Lease(n,manager,callback);
            }
            catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("Netzwerkanfrage abgebrochen.",e);}
            catch(RuntimeException e){throw new IOException(OFFLINE,e);}
        }
        catch(Throwable e)
        {
            // on success the lease owns the callback; only release it on failure
            try{manager.unregisterNetworkCallback(callback);}
            catch(RuntimeException ignored){}
            throw e;
        }
    }
}
