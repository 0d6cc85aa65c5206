package unnamed;

public class ProgressThread extends Thread {
    /*Hilo que actualiza la barra de progreso del reproductor
     * a medida que se procesa cada bloque de 4096 bytes.
     * */
    
    private final Player2 owner;
    /*Constructor de la clase*/
    public ProgressThread(Player2 player) {
        owner = player;
        started = false;
        useAltScale = false;
        stepScale = 0;
        scale = 0;
        counter = 0;
    }
    /*Variables privadas a usar*/
    private boolean started; //indica si ya se calcularon los valores de escala
    private int stepScale; //bloques por unidad de progreso (x10), cuando hay mas bloques que el maximo
    private int scale; //unidades de progreso por bloque (x10)
    private boolean useAltScale; //indica si hay mas bloques que el valor maximo de la barra
    private int counter; //cantidad de bloques procesados
    
    /*Metodo principal de la clase*/
    public void run() {
        // isPlaying is rechecked only after each wake, so after stopping the thread stays blocked
        // until one more notify.
        while(Player2.isPlaying()) {
            if(!started) {
                started = true;
                // Integer division by 4096, plus one chunk for a partial last block. A zero count
                // gets one chunk added, so the scale divisions below never divide by zero.
                Player2.setChunkCount(owner, (int)(Player2.getTotalBytes(owner)/4096)); //cantidad de bloques de 4096 bytes
                if(Player2.getChunkCount(owner) == 0)
                    Player2.addChunk(owner);
                else {
                    if((Player2.getTotalBytes(owner)%4096) != 0)
                        Player2.addChunk(owner);
                }
                
                // With more chunks than the bar's maximum, units per chunk would round to 0, so
                // chunks per unit (x10) is used instead, e.g. 500 chunks and max 100 give
                // stepScale 50.
                if(Player2.getChunkCount(owner) > Player2.getLimitView(owner).getProgressBar().getMaxValue())
                    useAltScale = true;
                
                if(useAltScale)
                    stepScale = (Player2.getChunkCount(owner) * 10) / Player2.getStepView(owner).getProgressBar().getMaxValue();
                else
                    scale = (Player2.getScaleView(owner).getProgressBar().getMaxValue() * 10) / Player2.getChunkCount(owner);
            }
            
            try {
                // Each wake counts as one chunk, including an interrupted wait.
                synchronized (Player2.getLock(owner)) { Player2.getLock(owner).wait(); } //espera el aviso de un nuevo bloque
            } catch (InterruptedException ignored) {
                //ignored
            }
            
            counter++;
            
            if (Player2.getCurrentView(owner).getProgressBar() != null) {
                // The last chunk completes the bar instead of setting a computed value, so
                // rounding cannot leave it short.
                if (counter!=Player2.getChunkCount(owner)) {
                    if (!useAltScale) {
                        int progress = (counter*scale) / 10;
                        Player2.getProgressView(owner).getProgressBar().setValue(progress);
                    }
                    else {
                        int progress = (counter*10) / stepScale;
                        Player2.getAltProgressView(owner).getProgressBar().setValue(progress);
                    }
                }
                else {
                    Player2.getFinishView(owner).getProgressBar().complete(); //ultimo bloque procesado
                }
            }
        }
    } //end method ProgressThread.run(void)
}
