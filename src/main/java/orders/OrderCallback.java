/*
 * Callback that receives either an error text or the resulting order row.
 */
package orders;

public interface OrderCallback {
    void onError( String error );

    void onOrder( RowDescriptor order );
}
