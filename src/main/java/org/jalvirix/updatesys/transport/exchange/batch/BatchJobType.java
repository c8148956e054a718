/*
 * Enumerates the job kinds a batch can carry, pairing each with the type of parameter the client
 * sends and the type the server answers with. Most constants send a tracking or sync record and
 * get a boolean back. REQUEST_REPO reverses this: it sends a plain string and receives a
 * repository storable. The TypeRefs match the parameter type restoreParameter takes on JobRequest
 * and JobResponse for decoding a job's JSON payload.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.TimeSyncResponse;
import org.jalvirix.updatesys.transport.exchange.setup.RepoStorable;
import org.jalvirix.updatesys.transport.exchange.track.BasicDownloadTrackData;
import org.jalvirix.updatesys.transport.exchange.track.BasicEventTrackData;
import org.jalvirix.updatesys.transport.exchange.track.ConfirmDownloadTrackData;
import org.jalvirix.updatesys.transport.exchange.track.ConfirmInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.DiscardedPackageDataTrackItem;
import org.jalvirix.updatesys.transport.exchange.track.ExceptionTrackData;
import org.jalvirix.updatesys.transport.exchange.track.HIDChangesTrackData;
import org.jalvirix.updatesys.transport.exchange.track.HIDDetailsTrackData;
import org.jalvirix.updatesys.transport.exchange.track.RunInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.SelfTestTrackData;
import org.jalvirix.updatesys.transport.exchange.track.SelfUpdateInstallationTrackData;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.updatesys.transport.exchange.track.UpdateCycleResultTrackData;

public enum BatchJobType {

    EXCEPTION(ExceptionTrackData.TYPEREF,TypeRef.BOOLEAN),
    INSTALLATION(RunInstallationTrackData.TYPE,TypeRef.BOOLEAN),
    CONFIRM_INSTALLATION(ConfirmInstallationTrackData.TYPE,TypeRef.BOOLEAN),
    CONFIRM_DOWNLOAD(ConfirmDownloadTrackData.TYPE,TypeRef.BOOLEAN),
    DOWNLOAD(BasicDownloadTrackData.TYPE,TypeRef.BOOLEAN),
    SELF_UPDATE_INSTALLATION(SelfUpdateInstallationTrackData.TYPE,TypeRef.BOOLEAN),
    HID_CHANGES(HIDChangesTrackData.TYPE,TypeRef.BOOLEAN),
    HID_DETAILS(HIDDetailsTrackData.TYPE,TypeRef.BOOLEAN),
    UPD_CYCLE_RESULT(UpdateCycleResultTrackData.TYPE,TypeRef.BOOLEAN),
    TRAFFIC(TrafficLog.TYPEREF,TypeRef.BOOLEAN),
    DISCARDED_DOWNLOAD(DiscardedPackageDataTrackItem.TYPE,TypeRef.BOOLEAN),
    SELFTEST(SelfTestTrackData.TYPE,TypeRef.BOOLEAN),
    EVENT(BasicEventTrackData.TYPE,TypeRef.BOOLEAN),
    /**
     * The only constant whose request is a plain string and whose response is a structured type.
     */
    REQUEST_REPO(TypeRef.STRING,RepoStorable.TYPE),
    TIME_SYNC(TimeSyncResponse.TYPE,TypeRef.BOOLEAN),
    SESSION_INIT(SessionInitData.TYPE,TypeRef.BOOLEAN),
    ;

    /**
     * Type of the server's answer; TypeRef.BOOLEAN for every constant except REQUEST_REPO.
     */
    public final TypeRef<?> responseParameterType;
    public final TypeRef<?> requestParameterType;

    /**
     * Arguments come in request-then-response order, the reverse of the field declarations; new
     * constants must follow this order.
     */
    BatchJobType(TypeRef<?> requestParameterType,TypeRef<?> responseParameterType){
        this.requestParameterType=requestParameterType;
        this.responseParameterType=responseParameterType;
    }


}
