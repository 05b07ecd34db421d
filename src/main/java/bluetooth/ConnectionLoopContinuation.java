/*
 * Holds the state of a suspended BluetoothConnection.listen call. Each resumption stores the
 * incoming value in result, sets the top bit of label and calls listen again with this object.
 */
package bluetooth;

import connection.BluetoothConnection;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectionLoopContinuation extends ContinuationImpl {
    public byte[] bytes;
    public int count;
    public int label;
    public Object result;
    public final BluetoothConnection connection;

    public ConnectionLoopContinuation(BluetoothConnection connection, ContinuationImpl completion) {
        super(completion);
        this.connection = connection;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return BluetoothConnection.listen(this.connection, this);
    }
}
