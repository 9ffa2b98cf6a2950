/*
 * Holds a verification response's HTTP status and body. passed is true only for status 200, and
 * the accessors split the body on '$' to read positional fields, returning a default when a field
 * is absent.
 */
package de.blinkt.openvpn.activities;

// Response body fields are separated by '$': server, validity, reseller, pro flag
class AuthResponse {
    int statusCode;
    boolean passed;
    String data;

    public AuthResponse(int code, String data) {
        this.statusCode = code;
        if (code == 200) {
            this.passed = true;
        } else {
            this.passed = false;
        }
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServer() {
        // The '$' is regex-escaped; a body with no '$' returns the whole body.
        return this.data.split("\\$")[0];
    }


    public Long validity() {
        String[] s = this.data.split("\\$");
        if (s.length >= 2) {
            // Long.valueOf throws NumberFormatException for a non-numeric field, e.g. "srv$abc".
            return Long.valueOf(s[1]);
        }
        return 0l;
    }

    public String getReseller() {
        String[] s = this.data.split("\\$");
        if (s.length >= 3) {
            return s[2];
        }
        return null;
    }

    public boolean isProUser() {
        String[] s = this.data.split("\\$");
        if (s.length >= 4) {
            return Boolean.valueOf(s[3]);
        }
        return false;
    }

    public String response() {
        return this.data;
    }
}
