package test.client;

/* package */class SmppClient$1
{
}
