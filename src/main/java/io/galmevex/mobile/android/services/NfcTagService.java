package io.galmevex.mobile.android.services;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Nfc tag service
 */
public class NfcTagService {

    /**
     * Config data begins at the page numbered AUTH0_PAGE_INDEX; every page holds 4 bytes.
     */
    private static final byte AUTH0_PAGE_INDEX = 48;
    private static final int BYTES_PER_PAGE = 4;
    private static final int NBR_WRITING_TRIALS = 3;
    /**
     * Header is a 2-byte version then a 2-byte data length; the total size also adds 4 checksum
     * bytes.
     */
    private static final byte GALMEVEX_NETWORK_CONFIG_DATA_LENGTH_SIZE = 2; //bytes
    private static final byte GALMEVEX_NETWORK_CONFIG_VERSION_SIZE = 2; //bytes
    private static final byte GALMEVEX_NETWORK_CONFIG_CHECKSUM_SIZE = 4; //bytes
    private NfcA mNfcA;

    /**
     * NfcA.get returns null when the tag lacks NfcA support; every later call would then throw
     * NullPointerException.
     */
    public NfcTagService(Tag tag){
        mNfcA = NfcA.get(tag);
    }

    /**
     * Get the NFC tag serial number
     * @return
     */
    public String getSerialNumber(){
        // Two lowercase hex digits per ID byte; for example bytes 0x04 0xA1 give "04a1".
        StringBuffer sb = new StringBuffer();
        byte[] tagId = mNfcA.getTag().getId();
        for(byte b: tagId){
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Read the network config
     */
    public byte[] readNetworkConfig(byte[] password) throws IOException {
        try {
            connect();
            passwordAuthentication(password);

            byte[] buffer = read(AUTH0_PAGE_INDEX);
            // Length sits right after the version bytes; getShort is big-endian and signed, so a
            // stored length of 0x8000 or more becomes negative.
            int dataLength = ByteBuffer.wrap(buffer, GALMEVEX_NETWORK_CONFIG_VERSION_SIZE, GALMEVEX_NETWORK_CONFIG_DATA_LENGTH_SIZE).getShort();
            int nbrBytes = GALMEVEX_NETWORK_CONFIG_DATA_LENGTH_SIZE + GALMEVEX_NETWORK_CONFIG_VERSION_SIZE + dataLength + GALMEVEX_NETWORK_CONFIG_CHECKSUM_SIZE;

            // Rounds up to whole pages; dataLength 10 gives 18 bytes, 5 pages, and the copy below
            // trims the 2 extra bytes.
            int nbrPages = nbrBytes / BYTES_PER_PAGE + ((nbrBytes % BYTES_PER_PAGE == 0) ? 0 : 1);
            // The end page is inclusive, hence the -1.
            buffer = fastRead(AUTH0_PAGE_INDEX, (byte)(AUTH0_PAGE_INDEX+nbrPages-1));
            // Arrays.copyOf pads with zeros if the reply is shorter than nbrBytes.
            buffer = Arrays.copyOf(buffer, nbrBytes);
            return buffer;
        }
        finally {
            // Runs even when authentication or a read throws, so the connection is always
            // released.
            disconnect();
        }
    }

    /**
     * Write the network config
     * @param password
     * @param config
     * @throws IOException
     */
    public void writeNetworkConfig(byte[] password, byte[] config) throws IOException {

        // Each write command carries exactly one 4-byte page, so config must be whole pages: 18
        // bytes are rejected, 20 accepted.
        if(config == null || config.length % BYTES_PER_PAGE != 0){
            throw new  IOException("bad argument size:config");
        }

        try {
            connect();
            passwordAuthentication(password);

            // Each trial rewrites every page from the first one, then verifies by reading back.
            for (int iTrial = 0; iTrial < NBR_WRITING_TRIALS; iTrial++)
            {
                byte[] answer = null;

                int copyIndex = 0;
                for (int i = 0; i < (config.length / BYTES_PER_PAGE); i++)
                {
                    // copyIndex advances 4 per page, so page AUTH0_PAGE_INDEX+i receives config
                    // bytes 4i to 4i+3.
                    answer = mNfcA.transceive(new byte[]{(byte)0xA2, (byte) (i + AUTH0_PAGE_INDEX), config[copyIndex++], config[copyIndex++], config[copyIndex++], config[copyIndex++]});
                    // A missing reply or a first byte other than 0x0A ends this pass early; the
                    // read-back below decides whether to retry.
                    if (answer == null || answer.length == 0 || answer[0] != (byte)0x0A ){
                        break;
                    }
                }

                //Validate the written data
                byte[] currentData = fastRead(AUTH0_PAGE_INDEX, (byte)(AUTH0_PAGE_INDEX+(config.length / BYTES_PER_PAGE)-1) );
                // Success needs the read-back to equal config byte for byte; any mismatch,
                // including a shorter reply, starts another trial.
                if (Arrays.equals(config, currentData)){
                    return;
                }
            }
            throw new IOException("Failed writing configuration after " + NBR_WRITING_TRIALS + " trials");
        }
        finally {
            disconnect();
        }
    }

    /**
     * Connect to the NFC tag
     * @throws IOException ioex
     */
    private void connect() throws IOException{
        // Skips connect when already connected, so a second public call on the same instance does
        // not fail here.
        if(!mNfcA.isConnected())
            mNfcA.connect();
    }

    /**
     * Disconnect from the NFC tag
     * @throws IOException ioex
     */
    private void disconnect() throws IOException{
        if(mNfcA.isConnected())
            mNfcA.close();
    }

    private void selectSector(byte sector) throws IOException {
        mNfcA.transceive(new byte[] { (byte)0xC2, (byte)0xFF});
        mNfcA.transceive(new byte[] { sector, 0, 0, 0});
    }

    /**
     * Read pages
     * @param page
     * @return
     * @throws IOException
     */
    private byte[] read(byte page) throws IOException {
        return mNfcA.transceive(new byte[] { (byte)0x30, page });
    }

    /**
     * Read a consecutive series of pages in one call
     * @param page_start page at which to start reading
     * @param page_end pages at which to end reading
     * @return
     * @throws IOException
     */
    public byte[] fastRead(byte page_start, byte page_end) throws IOException
    {
        return mNfcA.transceive(new byte[] { (byte)0x3A, page_start, page_end });
    }

    /**
     * Write a page
     * @param page page index
     * @param data byte array of size 4
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public byte[] write(byte page, byte[] data) throws IOException, IllegalArgumentException
    {
        // Exactly one 4-byte page; the raw reply is returned with no retry or reply check.
        if(data == null || data.length != BYTES_PER_PAGE){
            throw new IllegalArgumentException("the data byte[] must be of size 4");
        }

        return mNfcA.transceive(new byte[] { (byte)0xA2, page, data[0], data[1], data[2], data[3] });
    }

    /**
     * Authenticate with the password
     * @param password byte array of length 4
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     */
    private byte[] passwordAuthentication(byte[] password) throws IOException, IllegalArgumentException {

        // Length is checked before any command is sent, so a bad password throws without reaching
        // the tag.
        if(password == null || password.length != 4) {
            throw new IllegalArgumentException("the password must be of size 4 bytes");
        }
        return mNfcA.transceive(new byte[] { (byte)0x1B , password[0] , password[1] , password[2] , password[3] });
    }
}
