/*
 * Builds "SS" requests for scanner storage; each starts with a request id made of "SS." and the
 * next value of the shared counter, followed by the action. The symbol constructor adds one
 * symbol, adds the exchange only when it is non-empty, and adds the mask only when it is non-zero.
 * The list constructor adds, for each quote, the symbol, then the name and description only for
 * SAVE, then the exchange, with the mask at the end. The factory methods fix the action and the
 * mask, and createList adds symbol and exchange pairs without a mask.
 */
package fenlemex;

import app.tagging.FieldTags;
import messages.BaseRequest;
import text.StringUtils;

import java.util.List;

public class ScannerStorageRequest extends BaseRequest {

	public ScannerStorageRequest( ScannerStorageAction action ) {
		super( "SS" );
		addField( FieldTags.REQUEST_ID.create( "SS." + nextRequestId.getAndIncrement() ) );
		addField( FieldTags.ACTION.create( action.action() ) );
	}

	public ScannerStorageRequest( ScannerStorageAction action, String symbol, String exchange, long mask ) {
		this( action );

		addField( FieldTags.SYMBOL.create( symbol ) );

		if( StringUtils.isNotEmpty( exchange ) ) {
			addField( FieldTags.EXCHANGE.create( exchange ) );
		}

		if ( mask != 0 ) {
			addField( FieldTags.MASK.create( mask ) );
		}
	}

	/**
	 * Each quote's fields follow one another, symbol first and exchange last; unlike the symbol
	 * constructor, this one adds the exchange without checking it.
	 */
	public ScannerStorageRequest( ScannerStorageAction action, List<CloudQuote> quotes, long mask ) {
		this( action );

		for( CloudQuote quote : quotes ) {
			addField( FieldTags.SYMBOL.create( quote.getSymbol() ) );

			switch( action ) {
				case SAVE:
					addField( FieldTags.NAME.create( quote.getName() ) );
					addField( FieldTags.DESCRIPTION.create( quote.getDescription() ) );
					break;
			}

			addField( FieldTags.EXCHANGE.create( quote.getExchange() ) );
		}

		if ( mask != 0 ) {
			addField( FieldTags.MASK.create( mask ) );
		}
	}

	public static ScannerStorageRequest createClose( String symbol, String exchange ) {
		return new ScannerStorageRequest( ScannerStorageAction.CLOSE, symbol, exchange, 0 );
	}

	public static ScannerStorageRequest createCloseAll( List<CloudQuote> quote ) {
		return new ScannerStorageRequest( ScannerStorageAction.CLOSE, quote, 0 );
	}

	public static ScannerStorageRequest createSave( List<CloudQuote> quote ) {
		return new ScannerStorageRequest( ScannerStorageAction.SAVE, quote, 0 );
	}

	public static ScannerStorageRequest createSaveWithMask( List<CloudQuote> quote ) {
		return new ScannerStorageRequest( ScannerStorageAction.SAVE, quote, 32 );
	}

	public static ScannerStorageRequest createGet( String conid, String exchange ) {
		return new ScannerStorageRequest( ScannerStorageAction.GET, conid, exchange, 0 );
	}

	/**
	 * The conid goes in the symbol field, and because the exchange is null, no exchange field is
	 * sent.
	 */
	public static ScannerStorageRequest createGetWithMask( String conid ) {
		return new ScannerStorageRequest( ScannerStorageAction.GET, conid, null, 128 );
	}

	public static ScannerStorageRequest createList( List<CloudQuote> lastOpenScanners ) {
		ScannerStorageRequest scannerStorageRequest = new ScannerStorageRequest( ScannerStorageAction.LIST );
		scannerStorageRequest.addEntries( lastOpenScanners );
		return scannerStorageRequest;
	}

	public final void addEntries( List<CloudQuote> quotes ) {
		for ( CloudQuote q : quotes ) {
			ScannerStorageRequest.this.addField( FieldTags.SYMBOL.create( q.getSymbol() ) );
			ScannerStorageRequest.this.addField( FieldTags.EXCHANGE.create( q.getExchange() ) );
		}
	}
}
