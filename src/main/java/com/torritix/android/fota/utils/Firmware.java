package com.torritix.android.fota.utils;

import java.util.ArrayList;

/**
 * Parses Intel HEX records into blocks of at most MAX_BYTE data bytes and serves them one per
 * extractHex call, advancing index.
 */
public class Firmware {

  // gestione file HEX
  public ArrayList<Block> buffer = new ArrayList<Block>();
  private boolean first=false;
  private boolean required_command =false;
  private Integer index=0;
  private Short MAX_BYTE                 = 128;            // dimensione massima di un blocco
  public  Integer crc=0;

  public class Block {
    ArrayList<Byte> blocco = new ArrayList<Byte>();
    Integer address;
    Short dim;
    boolean required_command;  // blocco con indirizzo oltre 64K
  }

  /**
   * preinizializza il buffer, e le variabili indice del primo blocco
   */
  public Firmware(boolean command) {
    buffer.clear();
    index = 0;
  }

  /**
   * recupero inizilizza di un nuovo blocco
   */
  public void creaNuovoBlocco() {
    Block nuovoBlocco = new Block();
    nuovoBlocco.address=0x00;
    nuovoBlocco.dim=0x00;
    buffer.add(nuovoBlocco);
  }

  /**
   * @param riga riga di file hex
   */
  public void addHex(String riga) {
    // Fixed record offsets: byte count at chars 1-2, address at 3-6, type at 7-8, data from 9. A
    // shorter line throws StringIndexOutOfBoundsException.
    Short dEsa = Short.decode("0x" + riga.charAt(1) + riga.charAt(2));
    Integer indirizzo = Integer.decode("0x" + riga.charAt(3) + riga.charAt(4) + riga.charAt(5) + riga.charAt(6));
    Byte tipo = Byte.decode("0x" + riga.charAt(7) + riga.charAt(8));
    //la prima riga di tipo 04 viene saltata
    if ((tipo==0x04) && (first==false)) {
      first = true;
      return;
    }
    //le righe di tipo 04 successive attivano la required_command
    else if (tipo==0x04) {
      required_command = true;
      return;
    }
    //se non è di tipo 00 allora esce
    if (!tipo.equals((byte)0x00)) {
      return;
    }
    //crea un blocco al primo avvio
    if (buffer.size() == 0) {
      buffer.clear();  // cancella il vettore buffer
      Block nuovoBlocco = new Block();    // crea un nuovo oggetto e lo istanzia
      nuovoBlocco.blocco.clear();
      nuovoBlocco.address = indirizzo;
      nuovoBlocco.dim = 0x00;
      buffer.add(nuovoBlocco);
    }
    else {
      //se l'indirizzo della riga letta è consecutivo rispetto all'ultimo blocco
      //e il blocco non è pieno si continua sullo stesso blocco
      if ( (  (buffer.get(buffer.size()-1).address + buffer.get(buffer.size()-1).dim) == indirizzo)
              && (!(buffer.get(buffer.size()-1).dim.equals(MAX_BYTE)) )
      ) {
        // niente, continua ad aggiungere dati nello stesso blocco
      }
      //altrimenti crea un nuovo blocco con l'indirizzo corrispondente
      else {
        creaNuovoBlocco();
        buffer.get(buffer.size()-1).address = indirizzo;
      }
      // Only blocks touched by this record take the flag; an earlier block keeps the value it had
      // when it last got data.
      if(required_command) {
        buffer.get(buffer.size()-1).required_command = true;
      }else {
        buffer.get(buffer.size()-1).required_command = false;
      }
    }
    // per dEsa (dimensione esadecimale) 16 byte si devono considerare 2*16 caratteri
    for (int j=0; j<=(2*(dEsa-1)); j++) {
      //preleva 2 caratteri e avanza di 2
      if ((j % 2)==0) {
        Byte Datah = Short.decode("0x" + riga.charAt(j + 9) + riga.charAt(j+10)).byteValue();
        //se il blocco è > di 128 crea un nuovo blocco con l'indirizzo del byte che inizia il blocco
        if ( buffer.get(buffer.size()-1).dim + 1 > MAX_BYTE ) {
          creaNuovoBlocco();
          buffer.get(buffer.size()-1).address = buffer.get(buffer.size()-2).address + MAX_BYTE;
          if(required_command) {
            buffer.get(buffer.size()-1).required_command=true;
          }
        }
        //popola un blocco
        buffer.get(buffer.size()-1).blocco.add(Datah);
        buffer.get(buffer.size()-1).dim++;
      }
    }
    // crc sui byte di dati della riga
    for (int i=0; i<=dEsa-1; i++) {
      crc = crc ^ Integer.decode("0x" + riga.charAt(i*2+9) + riga.charAt(i*2+10)) ;
      for (int m=0; m<=7; m++) {
        if ((crc & 0x00000001) == 0x00000001) {
          crc = (Rotate.rotr(crc, 1)) ^ 0x74395810;
        }
        else {
          crc = Rotate.rotr(crc, 1);
        }
      }
    }
  }

  public boolean isRequireNewFotaCommand() {
    return required_command;
  }

  /**
   * estrae lo stato del buffer e lo scodifica in Data4[]
   *
   * @return la lungheza delle data
   */
  public Integer extractHex(ArrayList<Byte> Data4) {

    Data4.clear();

    if(index < buffer.size()){
      Block blo = buffer.get(index);
      // Per-block 16-bit CRC, separate from the field crc, using the polynomial 0x6c49 and a
      // 16-bit rotation.
      short crc = 0;

      for(int i = 0; i < blo.blocco.size();i++){

        crc = (short) (crc ^ (blo.blocco.get(i) & 0xFF));

        for(int m = 0; m <= 7; m++){
          if((crc&0x0001)==0x0001){
            crc = (short)(Rotate.rotr(crc, 1) ^ 0x6c49);
          } else{
            crc = Rotate.rotr(crc, 1);
          }
        }
      }

      Integer address = blo.address;
      Short lungheza = blo.dim;

      Data4.clear();
      // Blocks above 64K send 0x13 and an address relative to 0x10000, e.g. 0x10080 goes out as
      // 0x80, 0x00.
      if(blo.required_command){
        Data4.add((byte)0x13);
        Data4.add((byte) ((address-0x10000) & 0x00ff ));
        Data4.add((byte) (((address-0x10000) >> 8) & 0x00ff));
      }else {
        Data4.add((byte)0x12);
        Data4.add((byte) (address & 0x00ff ));
        Data4.add((byte) ((address >> 8) & 0x00ff));
      }

      Data4.add((byte)(lungheza & 0x00ff ));
      Data4.add((byte)((lungheza >> 8) & 0x00ff));
      Data4.add((byte) (crc & 0x00ff));
      Data4.add((byte)(((crc & 0xff00)/256) & 0x00ff ));

      for(int i = 0; i <= (blo.blocco.size()-1);i++){

        Data4.add(blo.blocco.get(i));
      }

      // Each call consumes a block; nothing here resets index, so the same buffer cannot be sent
      // twice.
      index++;
      return Data4.size();
    }
    return 0;
  }

  public Integer totalByte(){
    Integer totalByte = 0;
    for(int i = 0; i < buffer.size(); i++)
      totalByte += buffer.get(i).dim;
    return totalByte;
  }

  /**
   * @return l'indice del buffer per l'estrazione degli HEX da inviare al modulo
   */
  public Integer getIndexBlock() {
    return index;
  }

  public Short getMAX_BYTE() {
    return MAX_BYTE;
  }

}
