/*
 * Caches two kinds of algo data: the algo list for each contract, and the parameters for each
 * algo. Callers get an answer from the cache when there is one; otherwise a request goes out
 * through ConnectionController. A successful response is handed to BaseTwsPlatform.post before it
 * is stored and passed to the callback, so the cache write and the success callback run together
 * in the posted task. Errors skip that step and are never cached. Callers and posted tasks share
 * both maps, and clearAsync sends clearAll through the same post call.
 */
package orders;

import atws.shared.app.BaseTwsPlatform;
import control.ConnectionController;
import app.contracts.ConidExchange;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches algo lists per contract and algo parameters per algo and contract.
 */
public class AlgoConfigManager {

    /**
     * Each key has the form "IBALGO_<ibAlgoId>_<name or conidEx>", built in loadIbAlgoParameters.
     */
    public final Map<String, AlgoConfigResponse.Algo> paramsByKey = Collections.synchronizedMap( new HashMap<String, AlgoConfigResponse.Algo>() );
    /**
     * Holds the raw collection returned by response.getAlgos() for each contract.
     */
    public final Map<ConidExchange, Collection> collectionsByContract = Collections.synchronizedMap( new HashMap<ConidExchange, Collection>() );
    /**
     * Public and not final, so getInstance returns whatever this field holds at the time of the
     * call.
     */
    public static AlgoConfigManager INSTANCE = new AlgoConfigManager();

    public static AlgoConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Clear both parameters and algo list collections.
     */
    public void clearAsync() {
        // Clearing happens later, in the posted task, not before this method returns.
        BaseTwsPlatform.post( new Runnable() {
            @Override public void run() {
                clearAll();
            }
        } );
    }

    public final void clearAll() {
        paramsByKey.clear();
        collectionsByContract.clear();
    }

    /**
     * Request list of algos for specified conid. Returns null when the cached list was used.
     */
    public String requestAlgoCollection( final ConidExchange conid, final AlgoConfigCallback callback ) {
        Collection algoList = collectionsByContract.get( conid );
        // A cached list that Logger2.isEmpty rejects counts as a miss, so a new request is sent.
        if( !Logger2.isEmpty( algoList ) ) {
            callback.onEmpty( algoList );
            // A null return marks a cache hit; otherwise the caller gets the value that
            // sendOrderRequestE returns.
            return null;
        }

        ResultHandler handler = new ResultHandler() {
            @Override public void onError( String error ) {
                callback.onError( error );
            }

            @Override public void onResult( final AlgoConfigResponse response ) {
                // The response is posted first, so the map write and the callback happen together
                // in the posted task.
                BaseTwsPlatform.post( new Runnable() {
                    @Override public void run() {
                        storeResult( conid, response, callback );
                    }
                } );
            }

            private void storeResult( ConidExchange conid, AlgoConfigResponse response, AlgoConfigCallback callback ) {
                collectionsByContract.put( conid, response.getAlgos() );
                callback.onEmpty( response.getAlgos() );
            }
        };
        // The null algo-id list and flags false,false make this a list request. The parameter
        // request below passes a singleton id list and true as its fourth argument.
        return ConnectionController.getInstance().sendOrderRequestE( conid, null, false, false, handler );
    }

    /**
     * Request parameters of the given IB algo; results are cached per algo and contract.
     */
    public void loadIbAlgoParameters( final ConidExchange conid, String name, final String ibAlgoId, final AlgoConfigCallback callback ) {
        // The name wins over the contract when it is not blank. For example, id "Adaptive" with a
        // blank name and conidEx "8314@SMART" gives "IBALGO_Adaptive_8314@SMART". The same id with
        // name "X" gives "IBALGO_Adaptive_X" for every contract.
        final String key = String.format( "IBALGO_%s_%s", ibAlgoId, StringUtils.isNotBlank( name ) ? name : conid.getConidEx() );
        AlgoConfigResponse.Algo response = paramsByKey.get( key );
        if( response != null ) {
            // On a cache hit the callback runs at once, on the caller's thread.
            callback.onParams( response );
        } else {
            Logger2.logDebug( "AlgoConfigMgr.requestIbAlgoParameters for " + key );
            // The single id is wrapped in a new ArrayList, so the list that is sent can be
            // changed.
            ConnectionController.getInstance().sendOrderRequestE( conid, new ArrayList<String>( Collections.singletonList( ibAlgoId ) ), false, true, new ResultHandler() {

                @Override public void onError( String error ) {
                    callback.onError( error );
                }

                @Override public void onResult( final AlgoConfigResponse response ) {
                    BaseTwsPlatform.post( new Runnable() {
                        @Override public void run() {
                            storeParams( response, ibAlgoId, key, callback );
                        }
                    } );
                }

                private void storeParams( AlgoConfigResponse msg, String ibAlgoId, String key, AlgoConfigCallback callback ) {
                    // If getAlgo returns null for this id, the stored null later reads back as a
                    // miss and a new request is sent.
                    AlgoConfigResponse.Algo params = msg.getAlgo( ibAlgoId );
                    paramsByKey.put( key, params );
                    callback.onParams( params );
                }
            } );
        }
    }

    /**
     * Receives the results of algo requests.
     */
    public interface AlgoConfigCallback {
        /**
         * Algo parameters are ready.
         */
        void onParams( AlgoConfigResponse.Algo config );

        /**
         * List of available algos, either cached or just received.
         */
        void onEmpty( Collection algos );

        /**
         * The request failed.
         */
        void onError( String error );
    }

}
