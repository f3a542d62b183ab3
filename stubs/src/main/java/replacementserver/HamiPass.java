// Part of the replacement server (see ReplacementServer). Stands in for Chunghwa Telecom's HamiPass
// licence check, POST https://hamifans.renvifen.net/HamiPass/AuthCS: every check is refused, in the
// XML that the app's ResultParser reads, with message code 11 (the refusal HamiVerifier maps to
// CHT_ERR_011).
package replacementserver;

import java.io.IOException;

final class HamiPass {

    void serve(Call c) throws IOException {
        if (!c.method.equals("POST") || !c.path.equals("/HamiPass/AuthCS")) {
            c.text(404, "text/plain", "no such endpoint");
            return;
        }
        c.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<AuthResult><Result>fail</Result><Message>11</Message></AuthResult>\n");
    }
}
