// Stand-in for the management platform's operator command message (com.caltarex.mgmt.bos); the
// project only names the type, and the stand-in Reporter sends none (null).
package com.caltarex.mgmt.bos;

public class UserMessage {
}
