/*
 * Immutable pair of a dimension key text and its cad_keycol record id; CalcKeyHelper returns id 0
 * when the key is not stored and was not created.
 */
package kd.macc.cad.common.dto;

/**
 * 计算维度键：键文本及其记录id。
 */
public class Keycol {
    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
