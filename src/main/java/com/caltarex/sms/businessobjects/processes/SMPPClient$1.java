package com.caltarex.sms.businessobjects.processes;

class SMPPClient$1 {
}
