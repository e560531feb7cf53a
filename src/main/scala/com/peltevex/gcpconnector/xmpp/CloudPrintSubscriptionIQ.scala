package com.peltevex.gcpconnector.xmpp;

import org.jivesoftware.smack.packet.IQ

class CloudPrintSubscriptionIQ(bareId:String) extends IQ {
    override def getTo() = bareId
    override def getType() = IQ.Type.SET
    def getChildElementXML() = 
        <subscribe xmlns="google:push">
    <item channel="cloudprint.google.com" from="cloudprint.google.com"/>
  </subscribe>
        .toString
}
