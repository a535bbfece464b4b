/*
 * Sends one response that may span several application fragments. Each sendFragment encodes the
 * next part of the Response into the send buffer, and encodingState records where the previous
 * fragment stopped. FIN and CON are set from whether encoding has finished and whether events were
 * included. removeConfirmedEvents takes the number of events encoded since its last call and
 * removes that slice from the EventBuffer. isDone is true once everything is encoded and no
 * encoded events are still pending removal.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.applicationlayer.ApplicationControlField;
import com.belvario.dnp3bean.internal.applicationlayer.DataLinkAssociationManager;
import com.belvario.dnp3bean.internal.applicationlayer.EncodingState;
import com.belvario.dnp3bean.internal.applicationlayer.FunctionCode;
import com.belvario.dnp3bean.internal.util.SequenceNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.function.Supplier;

class OutstationPendingRequest {

    private final Response response;
    private final ByteBuffer sendBuffer;
    private final DataLinkAssociationManager dataLinkAssociationManager;
    private final EncodingState encodingState = new EncodingState();
    private final Supplier<Set<InternalIndication>> iinSupplier;
    private final EventBuffer eventBuffer;

    /**
     * Bounded by 0 and 15 and starting at the request's sequence number, so the first fragment can
     * echo it.
     */
    private final SequenceNumber currentSeqNum;
    /**
     * Start of the next slice of encoded events to remove. For example, 3 events and then 2 remove
     * the slices [0,3) and then [3,5), so no event is removed twice.
     */
    private int eventIndexConfirmed = 0;

    public OutstationPendingRequest(
            Response response,
            int requestSeqNum,
            ByteBuffer sendBuffer,
            DataLinkAssociationManager dataLinkAssociationManager,
            Supplier<Set<InternalIndication>> iinSupplier,
            EventBuffer eventBuffer) {
        this.response = response;
        this.sendBuffer = sendBuffer;
        this.dataLinkAssociationManager = dataLinkAssociationManager;
        this.iinSupplier = iinSupplier;
        this.eventBuffer = eventBuffer;
        this.currentSeqNum = new SequenceNumber(requestSeqNum, 0, 15);
    }

    public void removeConfirmedEvents() {
        int numConfirmedEvents = encodingState.getAndResetEncodedEvents();
        if (numConfirmedEvents > 0) {
            // Casts to ReadResponseInternal, so events can only be removed when the response is
            // that type.
            eventBuffer.remove(((ReadResponseInternal) response).getEncodedEvents(
                    eventIndexConfirmed, eventIndexConfirmed + numConfirmedEvents));
            eventIndexConfirmed += numConfirmedEvents;
        }
    }

    public boolean isDone() {
        // Completion alone is not enough; events still held by the encoding state keep the request
        // open until they are removed.
        return encodingState.isCompleted() && !encodingState.containsEvents();
    }

    public void sendFragment(boolean first) throws IOException {
        // The first fragment echoes the request's sequence number; each later fragment advances it.
        sendResponse(first ? currentSeqNum.get() : currentSeqNum.incrementAndGet(), first);
    }

    private void sendResponse(int sendSequenceNumber, boolean first) throws IOException {

        sendBuffer.clear();

        // reserve the first byte for the application control field, which is written
        // once the fragment has been encoded
        sendBuffer.position(sendBuffer.position() + 1);
        FunctionCode.RESPONSE.encode(sendBuffer);
        response.encode(sendBuffer, encodingState, iinSupplier.get());

        // flip puts the position back at 0, so the control field below is written into the byte
        // reserved above.
        sendBuffer.flip();
        // Confirmation is asked for while more fragments follow or when this fragment carries
        // events that must be confirmed before removal.
        boolean conBit = !encodingState.isCompleted() || encodingState.containsEvents();
        boolean finBit = encodingState.isCompleted();
        new ApplicationControlField(
                first,
                finBit,
                conBit,
                false,
                sendSequenceNumber).encode(sendBuffer);
        // Rewinding keeps the limit set by flip, so send sees the whole fragment, control byte
        // included.
        sendBuffer.rewind();

        dataLinkAssociationManager.send(sendBuffer);
    }

    public int currentSeqNum() {
        return currentSeqNum.get();
    }
}
