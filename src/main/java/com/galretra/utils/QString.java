/*
 * Holds file paths and JSON request text shared by the engine code. ABSOLUTE_PATH stays null until
 * the package-private constructor runs with a context, while RELATIVE_PATH is computed once when
 * the class loads. The ENGINE_NAME constants lack the leading brace and quote, so they form valid
 * JSON only inside larger text. The brace-wrapped constants are complete JSON objects.
 */
package com.galretra.utils;

import android.content.Context;
import android.os.Environment;

public class QString {

    private static Context context;

    /**
     * Each construction overwrites the static context and path, so the last context passed wins.
     */
    QString(Context context) {
        QString.context = context;
        ABSOLUTE_PATH = context.getApplicationContext()
                .getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Set by the constructor from its context, since no context exists when the class loads; null
     * until then.
     */
    public static String ABSOLUTE_PATH;
    /**
     * The external storage directory.
     */
    public static final String RELATIVE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/";

    /**
     * HINT_REC and COM_REC differ only in their env flag, use_hint versus use_ebnfdec.
     */
    public static final String HINT_REC = "{\"coreType\":\"cn.asr.rec\",\"res\":\"comm\",\"env\":\"use_hint=1;\"}";

    public static final String COM_REC = "{\"coreType\":\"cn.asr.rec\",\"res\":\"comm\",\"env\":\"use_ebnfdec=1;\"}";
    public static final String ENGINE_NAME_LOCAL_EGRAM = "name\":\"egram\"";
    public static final String ENGINE_NAME_LOCAL_AEC = "name\":\"aec\"";
    public static final String ENGINE_NAME_LOCAL_REC = "name\":\"rec\"";
    public static final String ENGINE_NAME_LOCAL_TTS = "name\":\"tts\"";
    public static final String ENGINE_NAME_LOCAL_EVAL = "name\":\"eval\"";

    public static final String ENGINE_NAME_CLD_REC = "name\":\"cldrec\"";
    public static final String ENGINE_NAME_CLD_RBT = "name\":\"cldrbt\"";
    public static final String ENGINE_NAME_CLD_TTS = "name\":\"cldtts\"";
    public static final String ENGINE_NAME_CLD_EVAL = "name\":\"cldeval\"";
    public static final String ENGINE_NAME_VAD = "name\":\"vad\"";

    public static final String ENGINE_GET_STATE = "{\"name\":\"stat\"}";
    public static final String ENGINE_GET_WAV_DATA = "{\"name\":\"wav\"}";
    public static final String ENGINE_GET_RESULT = "{\"name\" : \"rst\"}";

    /**
     * APPLICATION_ID and SECRET_ID end with a colon, so a value must be appended after them.
     */
    public static final String APPLICATION_ID = "\"applicationId\":";

    public static final String QENGINE_BFIO = "bfio";

    public static final String ENGINE_TTS_STOP = "{\"name\":\"stop\"}";

    public static final String SECRET_ID = " \"secretId\":";

    public static final String ENGINE_EGTAM_START = "{\"ctn\":1,\"env\":\"use_xbnf_rec=1;\"}";

    public static final String ENGINE_COM_REC_START = "{\"ctn\":1}";

    /**
     * A JSON string literal of two quote characters, that is, an empty JSON string.
     */
    public static final String ENGINE_START = "\"\"";

    public static final String USE_GRAMA = "\"use_grama\":1";

}
